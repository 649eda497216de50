package app.billing;

/**
 * Both constructors take the same two values, only in swapped order.
 */
public final class StampedCode{
    public final long stamp;
    public final long code;

    public StampedCode(long code,long stamp){
        this.code=code;
        this.stamp=stamp;
    }

    public StampedCode(long stamp,int code){
        this.stamp=stamp;
        this.code=code;
    }
}
