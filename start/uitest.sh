#!/bin/bash
# Runs the in-workbench tests (src/test/java/com/zalnoren/profiler/uitest): compiles the tests, lays out a
# fragment of the plug-in that holds them (target/uitest-fragment) and a bundle with the test application
# (target/uitest-app, uitest/app), starts the Eclipse of start/eclipse.sh with both and that application,
# then prints the results (target/uitest-results.txt; Eclipse's output in target/uitest-eclipse.log).
# Headless:  xvfb-run -a bash start/uitest.sh
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
T=target/test-classes/com/zalnoren/profiler/uitest; F=$PWD/target/uitest-fragment; A=$PWD/target/uitest-app
R=$PWD/target/uitest-results.txt
rm -rf "$F" "$A" "$R"; mkdir -p "$F/META-INF" "$F/com/zalnoren/profiler/uitest" "$A/META-INF" "$A/com/zalnoren/profiler/uitest"
cp "$T"/*.class "$F/com/zalnoren/profiler/uitest/"; cp -r "$T/app" "$A/com/zalnoren/profiler/uitest/"
cat > "$F/META-INF/MANIFEST.MF" <<MF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-SymbolicName: com.zalnoren.profiler.uitest
Bundle-Version: 1.0.0
Fragment-Host: com.zalnoren.profiler
Require-Bundle: org.junit, org.hamcrest.core
Bundle-ClassPath: .
MF
cat > "$A/META-INF/MANIFEST.MF" <<MF
Manifest-Version: 1.0
Bundle-ManifestVersion: 2
Bundle-SymbolicName: com.zalnoren.profiler.uitest.app;singleton:=true
Bundle-Version: 1.0.0
Require-Bundle: org.eclipse.core.runtime, org.eclipse.equinox.app, org.eclipse.ui, org.junit, org.hamcrest.core
Bundle-ClassPath: .
MF
cat > "$A/plugin.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<?eclipse version="3.4"?>
<plugin>
   <extension id="run" point="org.eclipse.core.runtime.applications">
      <application><run class="com.zalnoren.profiler.uitest.app.UiTestApplication"/></application>
   </extension>
</plugin>
XML
# the profiled program's VM: the stand-in agent (target/classes, or as a Java agent the jar) and the program
# (target/test-classes)
printf 'Premain-Class: com.zalnoren.stubs.agent.StandInAgent\n' > target/uitest-agent.mf
jar cfm target/uitest-agent.jar target/uitest-agent.mf -C target/classes com/zalnoren/stubs/agent
export UITEST_CP=$PWD/target/classes:$PWD/target/test-classes UITEST_AGENT=$PWD/target/uitest-agent.jar \
  UITEST_RESULTS=$R EXTRA_BUNDLES="$F/ $A/"
timeout 600 bash start/eclipse.sh -application com.zalnoren.profiler.uitest.app.run > target/uitest-eclipse.log 2>&1 || true
if [ ! -f "$R" ]; then echo "no results: see target/uitest-eclipse.log"; tail -40 target/uitest-eclipse.log; exit 2; fi
cat "$R"
grep -q '^OK$' "$R"
