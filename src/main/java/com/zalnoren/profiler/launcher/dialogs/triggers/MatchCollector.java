/*
 * Search requestor that appends the Java element of each match to a caller-supplied list;
 * findTypeInScope reads the first entry.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import java.util.List;

import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchRequestor;

class MatchCollector extends SearchRequestor {
	private final List matches;

	MatchCollector(List matches) {
		this.matches = matches;
	}

	public void acceptSearchMatch(SearchMatch match) {
		matches.add(match.getElement());
	}
}
