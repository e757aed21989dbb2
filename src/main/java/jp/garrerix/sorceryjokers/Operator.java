package jp.garrerix.sorceryjokers;

/**
 * An operator found in an expression: its position, its length in characters and its kind (0 binary; 1, 2, 3 the unary -, ! and ~).
 */
class Operator {
    int pos;
    int size;
    int operator;
}
