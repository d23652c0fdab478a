/*
 * Compares two LocalApp entries by appName alone, through one China-locale Collator created with
 * the comparator, so a sort using a single instance reuses it.
 */
package com.solletia.kuaiwan.utils;

import com.solletia.kuaiwan.data.LocalApp;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders installed apps by name, Chinese names by their pinyin as the Chinese collator does.
 */
public class StringComparator implements Comparator<LocalApp> {

	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(LocalApp a, LocalApp b) {
		// String.valueOf turns a null appName into the text "null", so such entries sort as that
		// word instead of throwing.
		return collator.compare(String.valueOf(a.appName), String.valueOf(b.appName));
	}
}
