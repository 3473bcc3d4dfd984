package com.velronia.xeams.rulesengine.custom;

/**
 * One unique URL found by {@link MisleadingLinks}: how many links refer to it and how many of
 * them have an already seen description.
 */
final class UrlGroup {

	int count;

	int duplicates;

	String url;

}
