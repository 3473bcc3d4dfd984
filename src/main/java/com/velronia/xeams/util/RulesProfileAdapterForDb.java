package com.velronia.xeams.util;

import app.profile.ProfileSaver;

/**
 * Reads and saves a rules profile in the database; the database twin of RulesProfileAdapter.
 * The work is done by ProfileSaver.
 */
public class RulesProfileAdapterForDb extends ProfileSaver {
}
