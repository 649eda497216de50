package app.billing;

/**
 * Both constructors take the same two values, only in swapped order.
 * A timed probe gives its duration in ms (stamp) and the bytes read (code); an access key
 * redemption gives its kind (code) and the new subscription end (stamp).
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
