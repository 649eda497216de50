/*
 * Single-holder gate that hands out numbered tickets under the object's monitor. acquire marks the
 * gate held and advances counter, releaseIf frees it only for the current ticket, and release
 * frees it unconditionally while bumping counter. For example, acquire returns 5; release makes
 * counter 6, so releaseIf(5) then fails.
 */
package app.billing;

public final class TicketLock {
    // Kind 1 reports a busy lock with 0, other kinds with -1.
    public final int kind;

    public long counter;
    public boolean held;

    public TicketLock(int kind){
        this.kind=kind;
    }

    public long acquire(){
        synchronized(this){
            if(kind==1){
                if(held)return 0L;
                held=true;
                counter++;
                return counter;
            }
            if(held)return -1L;
            held=true;
            return ++counter;
        }
    }

    public void release(){
        synchronized(this){
            if(kind==1){
                counter++;
                held=false;
                return;
            }
            counter++;
            held=false;
        }
    }

    public boolean releaseIf(long lockId){
        synchronized(this){
            if(kind==1){
                // Kind 1 also refuses when the gate isn't held or the ticket is 0; other kinds
                // compare only the counter.
                if(!held||lockId==0||lockId!=counter)return false;
                held=false;
                return true;
            }
            if(lockId!=counter)return false;
            held=false;
            return true;
        }
    }

    public synchronized boolean isCurrent(long lockId){
        return held&&counter==lockId;
    }
}
