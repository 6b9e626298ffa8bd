package com.welromex.bytecode;

/**
 * An ExpressionCompiler generates code for one kind of expression. Each expression that can be
 * compiled supplies its own compiler through getExpressionCompiler().
 */

public abstract class ExpressionCompiler {
}
