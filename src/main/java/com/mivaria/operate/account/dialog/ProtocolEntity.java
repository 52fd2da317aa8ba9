/*
 * Keeps the terms text and an OperatorMap built from the operators array, and lets the map
 * substitute per operator.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The "accept_protocol" part of the login config: the terms text, whose placeholders take the
 * name and link of an entry of its "operators".
 */
public class ProtocolEntity {
    private final String text;
    private final OperatorMap operators;

    /**
     * A null section gives empty text and a map built from null, so a config without terms still
     * constructs.
     */
    public ProtocolEntity(JSONObject json) {
        text = json == null ? "" : json.optString("text");
        operators = new OperatorMap(json == null ? null : json.optJSONArray("operators"));
    }

    /**
     * The text for the operator, numbered as OperatorMap.operatorCode does.
     */
    public String text(int operator) {
        return operators.replaceOperator(text, operator);
    }
}
