/*
 * Mapped from one child of functions/<brand>/<address>. It holds a function with names per
 * language key and up to three request sets, for switching it on, switching it off and leaving it.
 * CommandSET may nest sub-functions of the same shape. FBaseModuleFunctions passes every loaded
 * function to its caller.
 */
package com.garnetia.opldtcreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A module function as stored in the database. Gson fills the public fields.
 */
public class FBaseModuleFunction {

    /**
     * Only read through getFunctionIndex; FBaseModuleFunctions drops any function for which this
     * is null.
     */
    private String FunctionIndex;
    /** Language key ("lang", "lang-pl", ...) to name. */
    public Map<String, String> Name = new HashMap<>();
    public FunctionCommand CommandON;
    public FunctionCommand CommandOFF;
    public FunctionCommand CommandEXIT;
    /** Sub-functions; may be null. */
    public ArrayList<FBaseModuleFunction> CommandSET;

    /** Requests sent for ON, OFF or EXIT. */
    public static class FunctionCommand {
        /** Button label by language key; may be empty. */
        public Map<String, String> Name = new HashMap<>();
        public ArrayList<FBaseModuleFunctionCommand> Commands;
        /** Whether tester-present is kept up after the requests. */
        public Boolean TesterPresent = false;
    }

    public String getFunctionIndex() {
        return FunctionIndex;
    }

    @Override
    public String toString() {
        // Shows only whether each command set exists and how many sub-functions there are, 0 when
        // CommandSET is null. Request bytes are left out.
        return "FBaseModuleFunction{" + FunctionIndex + ", " + Name
                + ", ON=" + (CommandON != null)
                + ", OFF=" + (CommandOFF != null)
                + ", EXIT=" + (CommandEXIT != null)
                + ", SET=" + (CommandSET != null ? CommandSET.size() : 0) + "}";
    }
}
