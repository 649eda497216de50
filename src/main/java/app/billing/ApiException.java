/*
 * Checked exception carrying an error message and an integer code; the constructor that wraps a
 * cause fixes the code at 0.
 */
package app.billing;

public final class ApiException extends Exception{
    public final int code;
    public final String message;

    public ApiException(String message,int code){
        super(message);
        this.code=code;
        this.message=message;
    }

    public ApiException(Exception cause,String message){
        super(message,cause);
        code=0;
        this.message=message;
    }
}
