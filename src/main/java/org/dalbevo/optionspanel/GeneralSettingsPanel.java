package org.dalbevo.optionspanel;

/**
 * The general settings of the program. Its class is the key of the general settings' preferences node
 * (syncenable, account, dburl); no user interface shows them.
 */
public class GeneralSettingsPanel {

}
