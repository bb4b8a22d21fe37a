/*
 * Contract that resolves either a Catcher or a Request into a DbReader.
 */
package app.mapper;

import app.text.Catcher;

import app.request.Request;

public interface ExpressionResolver {
    DbReader resolveFirst(Catcher caseExpr);

    DbReader resolveSecond(Request classSerial);
}
