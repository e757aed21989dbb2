package jp.garrerix.sorceryjokers;

/**
 * A flag reference parsed by TScript.analysisFlag: its type, its index (or value) and its name.
 */
class FlagParam {
    int type;
    int index;
    String key;
}
