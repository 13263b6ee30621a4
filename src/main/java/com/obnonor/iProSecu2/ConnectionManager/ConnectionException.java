/*
 * Carries a connection failure as a type, an optional numeric code, an optional wrapped Throwable
 * and the class that raised it. The errors table turns the type into the exception's message, and
 * toString builds the display text from these fields.
 */
package com.obnonor.iProSecu2.ConnectionManager;

public class ConnectionException extends Exception 
{
    private static final long serialVersionUID = -2248947417895697774L;
    /**
     * Indexed by Type.ordinal(), so these entries must keep the same order and count as the Type
     * constants.
     */
    static private final String[] errors = {"Wrong parameter",
                                            "Error building connection",
                                            "Error authencation",
                                            "Unknown exception",
                                            "Unknown error"};
    public enum Type
    {
        BAD_PARAMETER,
        BAD_CONNECTION,
        BAD_AUTHENCATION,
        UNKNOWN_EXCEPTION,
        UNKNOWN_ERROR
    }

    private String errorMessage="";
    private ConnectionException.Type errorType = ConnectionException.Type.UNKNOWN_ERROR;
    /**
     * -1 means no code was given; toString shows a code only when it is positive, so zero is
     * treated the same way.
     */
    private int errorCode = -1;
    private String whereHappened;

    //
    // Class Constructor
    //
    public ConnectionException()
    {
        super();
    }

    public ConnectionException(ConnectionException.Type e, int errCode, Class<?> cls)
    {
        super(errors[e.ordinal()]);
        errorType = e;
        errorCode = errCode;
        // cls must not be null, since toString() is called on it here; for a class this gives text
        // such as "class " followed by its full name.
        whereHappened = cls.toString();
    }

    public ConnectionException(ConnectionException.Type e, Class<?> cls)
    {
        super(errors[e.ordinal()]);
        errorType = e;
        whereHappened = cls.toString();
    }

    public ConnectionException(ConnectionException.Type e, Throwable t, Class<?> cls)
    {
        super(errors[e.ordinal()], t);
        errorType = e;
        whereHappened= cls.toString();
    }

    public ConnectionException(Throwable t, Class<?> cls)
    {
        super(t);
        errorType = ConnectionException.Type.UNKNOWN_EXCEPTION;
        // This message may be null, and toString shows it first when it is non-empty; a null or
        // empty message falls through to the type text.
        errorMessage = t.getMessage();
        whereHappened= cls.toString();
    }

    /**
     * Checks in order: a message copied from a wrapped Throwable, then a positive code, then the
     * type's text, with the class name when one was given. Without a type the text is "Unknown
     * error", and a wrapped Throwable without a message gives "Unknown exception".
     */
    public String toString()
    {
        String tmp;
        if(errorMessage != null && errorMessage.length() > 0)
            tmp = whereHappened + ": " + errorMessage;
        else if(errorCode > 0)
            tmp = whereHappened + ": (Code)" + Integer.toString(errorCode);
        else if(whereHappened != null)
            tmp = whereHappened  + ": " + errors[errorType.ordinal()];
        else
            tmp = errors[errorType.ordinal()];
        return tmp;
    }
}
