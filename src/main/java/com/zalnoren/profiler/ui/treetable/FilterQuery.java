/*
 * Holds the parsed state of a filter entry: include and exclude text patterns, a numeric range
 * with a negation flag, and a kind. parseText and parseRange both compare against and store the
 * same text field. Each returns false when the input is unchanged and true when the query was
 * rebuilt, and malformed input ends in IllegalArgumentException. reset restores the unrestricted
 * state that isUnrestricted checks.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.model.KindCodes;

import java.util.ArrayList;
import java.util.List;

public final class FilterQuery {
  /**
   * null rather than empty when there are no terms; hasNoPatterns relies on that.
   */
  public FilterTerm includes[];
  public FilterTerm excludes[];
  /**
   * Inclusive bounds; MIN_VALUE and MAX_VALUE together mean no range.
   */
  public long minValue;
  public long maxValue;
  public boolean negated;
  public Object kind;
  private String text;
  
  public FilterQuery() {
    reset();
  }

  public void reset() {
    text = ""; //$NON-NLS-1$
    includes = null;
    excludes = null;
    minValue = Long.MIN_VALUE;
    maxValue = Long.MAX_VALUE;
    negated = false;
    kind = null;
  }

  public boolean isUnrestricted() {
    return hasNoPatterns() && hasNoRange() && hasNoKind();
  }

  boolean hasNoPatterns() {
    return includes == null && excludes == null;
  }
  
  boolean hasNoRange() {
    return minValue == Long.MIN_VALUE && maxValue == Long.MAX_VALUE;
  }

  public boolean hasNoKind() {
    return kind == null;
  }
  
  public boolean isFiltering() {
    return hasText() || !hasNoKind();
  }
  
  public boolean hasText() {
    return text != null && text.length() != 0;
  }

  /**
   * Splits input into terms at spaces outside double quotes; a backslash makes the next character
   * literal, a leading '!' sends the term to excludes, and text before ':' names its kind. For
   * example, foo !bar k:"a b" gives include foo, exclude bar and include 'a b' of kind k. It
   * throws on '!!', a bare '!', an unclosed quote, a trailing backslash or an unknown kind.
   */
  public boolean parseText(String input) {
    if (input.equals(text)) {
      return false;
    }
    text = input;
    includes = null;
    excludes = null;
    // Whitespace-only input leaves both pattern arrays null while text still holds the input.
    if (input.trim().length() == 0) {
      return true;
    }

    ArrayList includesList = new ArrayList();
    ArrayList excludesList = new ArrayList();
    StringBuffer textBuffer = new StringBuffer();
    int index = 0;
    int len = input.length();
    boolean isEscaped = false;
    boolean isInQuotes = false;
    boolean isNegated = false;
    // Kind of the term being built; this local hides the kind field, which parseText never
    // changes.
    String kind = null;
    while (index < len) {
      char c = input.charAt(index++);
      // The character after a backslash falls through and is appended literally, even a quote,
      // space, '!' or ':'.
      if (isEscaped) {
        isEscaped = false;
      } else if (c == '\\') {
        isEscaped = true;
        continue;
      } else if (c == '\"') {
        isInQuotes = !isInQuotes;
        // A closing quote ends the term just as a space outside quotes does, so quoted text may
        // contain spaces.
        if (!isInQuotes) {
          String s = textBuffer.toString();
          if (s.length() == 0 && isNegated) {
            throw new IllegalArgumentException();
          }
          addPattern(isNegated ? excludesList : includesList, s, kind);
          kind = null;
          textBuffer = new StringBuffer();
          if (isNegated) {
            isNegated = !isNegated;
          }
        }
        continue;
      } else if (!isInQuotes && c == ' ') {
        String s = textBuffer.toString();
        if (s.length() == 0 && isNegated) {
          throw new IllegalArgumentException();
        }
        addPattern(isNegated ? excludesList : includesList, s, kind);
        kind = null;
        textBuffer = new StringBuffer();
        if (isNegated) {
          isNegated = !isNegated;
        }
        continue;
      } else if (!isInQuotes && c == '!') {
        if (isNegated) {
          throw new IllegalArgumentException();
        }
        isNegated = true;
        continue;
      } else if (!isInQuotes && c == ':') {
        kind = textBuffer.toString();
        textBuffer = new StringBuffer();
        continue;
      }
      textBuffer.append(c);
    }

    String s = textBuffer.toString();
    // At end of input an empty term is an error only when a '!' or a kind prefix was given for it.
    if (s.length() == 0 && (isNegated || kind != null)) {
      throw new IllegalArgumentException();
    }
    if (isEscaped || isInQuotes) {
      throw new IllegalArgumentException();
    }
    
    addPattern(isNegated ? excludesList : includesList, s, kind);
    
    includes = toTermArray(includesList);
    excludes = toTermArray(excludesList);
    
    return true;
  }

  /**
   * kindCode stays 0 without a kind prefix; leading and trailing asterisks are stripped and a term
   * left empty is dropped, so *foo* gives foo and a lone * adds nothing.
   */
  private static void addPattern(List targetList, String text, String kind) {
    int kindCode = 0;
    if (kind != null) {
      kindCode = KindCodes.kindCode(kind);
      if (kindCode == -1) {
        throw new IllegalArgumentException();
      }
    }

    while (text.length() > 0 && text.charAt(0) == '*') {
      text = text.substring(1);
    }
    while (text.length() > 0 && text.charAt(text.length() - 1) == '*') {
      text = text.substring(0, text.length() - 1);
    }
    if (text.length() == 0) {
      return;
    }
    
    targetList.add(new FilterTerm(kindCode, text));
  }

  private static FilterTerm[] toTermArray(List filters) {
    if (filters.isEmpty()) {
      return null;
    } else {
      return (FilterTerm[]) filters.toArray(new FilterTerm[filters.size()]);
    }
  }
  
  /**
   * Accepts <n (max n-1), >n (min n+1), !n (exactly n, negated), a:b (a to b) or a single n; for
   * example, <10 gives MIN_VALUE to 9, and bad numbers throw NumberFormatException from
   * Long.parseLong.
   */
  public boolean parseRange(String input) {
    input = input.trim();

    if (input.equals(text)) {
      return false;
    }
    
    // The range is reset before parsing, so a failed parse leaves it unrestricted while text
    // already holds the new input.
    text = input;
    minValue = Long.MIN_VALUE;
    maxValue = Long.MAX_VALUE;
    negated = false;
    
    if (input.length() == 0) {
      return true;
    }
    
    char c0 = input.charAt(0);
    if (c0 == '<') {
      maxValue = parseBound(input) - 1;
      return true;
    } else if (c0 == '>') {
      minValue = parseBound(input) + 1;
      return true;
    } else if (c0 == '!') {
      minValue = maxValue = parseBound(input);
      negated = true;
      return true;
    }
    int i = input.indexOf(':');
    if (i != -1) {
      minValue = Long.parseLong(input.substring(0, i).trim());
      maxValue = Long.parseLong(input.substring(i + 1).trim());
      return true;
    } else {
      maxValue = minValue = Long.parseLong(input);
      return true;
    }
  }
  
  private static long parseBound(String input) {
    return Long.parseLong(input.substring(1).trim());
  }
}
