package jp.garrerix.sorceryjokers;

/**
 * A node of the expression tree that TScript builds: the text of the subexpression and its two
 * operands.
 */
class Node {
    String expression;
    Node left;
    Node right;
}
