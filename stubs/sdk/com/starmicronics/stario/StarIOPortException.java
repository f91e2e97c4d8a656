// Stand-in for com.starmicronics.stario.StarIOPortException of the Star Micronics StarIO SDK: a failed port call.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
