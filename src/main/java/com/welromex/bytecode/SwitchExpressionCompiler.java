package com.welromex.bytecode;

/**
 * The ExpressionCompiler supplied by a SwitchExpression.
 */

public class SwitchExpressionCompiler extends ExpressionCompiler {
}
