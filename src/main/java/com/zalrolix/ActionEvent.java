package com.zalrolix;

/**
 * One action sent through ActionRepository: its type and an optional int, string or object value.
 */
public class ActionEvent {
    public enum ActionType {
    }

    public ActionType type;
    public int intValue;
    public String stringValue;
    public Object objectValue;
}
