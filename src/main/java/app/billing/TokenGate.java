package app.billing;

public final class TokenGate {
    public long token;
    public long pendingToken;
    public boolean closed;

    /**
     * A zero generation never matches, so zero can stand for no session; a closed gate rejects
     * every generation.
     */
    public final synchronized boolean matches(long generation){
        return !closed && generation!=0 && generation==token;
    }

    public final synchronized long currentToken(){
        return closed?0:token;
    }

    // Runs the action only while the given generation is still the live token.
    public final synchronized boolean runIfMatches(long generation,ThrowingRunnable action)
            throws SessionMismatchException,SecureStoreException{
        if(closed||generation==0||generation!=token)return false;
        action.run();
        return true;
    }
}
