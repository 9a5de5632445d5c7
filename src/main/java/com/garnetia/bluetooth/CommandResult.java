/*
 * Holds a sent item, the reply it drew, and a numeric result type that defaults to 0. The
 * connector uses 1 for an accepted command, 2 for a "?" reply, 3, 4 and 9 for error replies, and 8
 * for a completed frame.
 */
package com.garnetia.bluetooth;

public class CommandResult {
    
    private Object command;
    private Object response;
    private int type = 0;

    public CommandResult(Object command, Object response) {
        this.command = command;
        this.response = response;
    }
    
    public CommandResult(Object command, Object response, int type){
        this(command, response);
        this.type = type;
    }

    public Object getCommand() {
        return command;
    }

    public Object getResponse() {
        return response;
    }

    
    public int getType(){
        return type;
    }
}
