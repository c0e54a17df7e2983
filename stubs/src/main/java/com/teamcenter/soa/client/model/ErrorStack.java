// Stand-in for the Teamcenter server: replacement of the SOA client's ErrorStack (one partial error).
package com.teamcenter.soa.client.model;

/** A partial error: its codes and messages, innermost first. */
public class ErrorStack {
    private final int[] codes;
    private final String[] messages;

    /**
     * This stub always holds exactly one code and message; the client's ErrorStack can hold
     * several, each with a level.
     */
    public ErrorStack(int code, String message) {
        codes = new int[] {code};
        messages = new String[] {message};
    }

    public int[] getCodes() {
        return codes.clone();
    }

    public String[] getMessages() {
        return messages.clone();
    }

    @Override
    public String toString() {
        return codes[0] + ": " + messages[0];
    }
}
