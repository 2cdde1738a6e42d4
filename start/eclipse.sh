#!/bin/bash
# Lays out an Eclipse IDE (workbench, JDT, Debug, PDE) in target/eclipse from the build's pinned Maven
# artifacts (profile "start" of the pom), with this plug-in installed unpacked (target/classes), and starts
# it on the workspace target/workspace. Extra arguments go to Eclipse. On a machine without a display:
#   xvfb-run -a bash start/eclipse.sh
set -e
cd "$(dirname "$0")/.."
E=$PWD/target/eclipse; P=$E/plugins
mvn -B -q compile
mvn -B -q -Pstart dependency:copy-dependencies -DincludeScope=test -DexcludeArtifactIds=lombok -DoutputDirectory="$P"
mf() { unzip -p "$1" META-INF/MANIFEST.MF | tr -d '\r' | sed -n "s/^$2: *\([^;]*\).*/\1/p"; }
# Plain jars that Eclipse takes as Orbit bundles get the bundle headers Orbit gives them
wrap() { # artifact bundle-name [x: replace its own headers]
  j=$(ls "$P/$1"-[0-9]*.jar); v=$(basename "$j" .jar); v=${v#$1-}
  [ -n "$(mf "$j" Bundle-SymbolicName)" ] && [ -z "$3" -o -n "$(mf "$j" DynamicImport-Package)" ] && return
  [ -n "$3" ] && zip -qd "$j" META-INF/MANIFEST.MF
  x=$(unzip -Z1 "$j" | grep '\.class$' | sed 's#/[^/]*$##' | sort -u | tr / . | sed "s/\$/;version=$v/" | paste -sd,)
  { echo 'Bundle-ManifestVersion: 2'; echo "Bundle-SymbolicName: $2"; echo "Bundle-Version: $v"
    for h in "Export-Package: $x" 'DynamicImport-Package: *'; do echo "$h" | fold -w 70 | sed '2,$s/^/ /'; done; } > "$E/wrap.mf"
  jar ufm "$j" "$E/wrap.mf" 2>/dev/null
}
for a in batik-css batik-util batik-constants batik-i18n; do wrap $a org.apache.${a//-/.}; done
wrap xmlgraphics-commons org.apache.xmlgraphics; wrap xml-apis-ext org.w3c.css.sac; wrap commons-logging org.apache.commons.logging
wrap ant org.apache.ant; wrap junit org.junit; wrap hamcrest-core org.hamcrest.core
wrap commons-jxpath org.apache.commons.jxpath x # Orbit's takes servlet, JSP, JDOM and beanutils as optional
mkdir -p "$E/configuration"
{ echo "osgi.framework=file:$(ls "$P"/org.eclipse.osgi-3*.jar)"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.bundles.defaultStartLevel=4"
  printf 'osgi.bundles=reference:file:%s/target/classes/' "$PWD"
  for b in $EXTRA_BUNDLES; do printf ',\\\n reference:file:%s' "$b"; done # extra bundle paths (start/uitest.sh)
  for j in "$P"/*.jar; do
    case $(mf "$j" Bundle-SymbolicName) in
      ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue;;
      org.osgi.framework|org.osgi.resource|org.osgi.dto|org.osgi.util.tracker|org.osgi.service.log) continue;; # the framework's own
      org.eclipse.jdt.launching.macosx) continue;; # macOS only
      org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s=@2:start;;
      org.eclipse.core.runtime) s=@start;;
      *) s=;;
    esac
    printf ',\\\n reference:file:%s%s' "$j" "$s"
  done; echo; } > "$E/configuration/config.ini"
exec java -jar "$P"/org.eclipse.equinox.launcher-*.jar -configuration "$E/configuration" -data "$PWD/target/workspace" \
  -clean -nosplash -consoleLog "$@"
