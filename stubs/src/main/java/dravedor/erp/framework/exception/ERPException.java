package dravedor.erp.framework.exception;

/** Stand-in of the Dravedor platform: the unchecked exception of its services. */
public class ERPException extends RuntimeException {

    public ERPException(String message) {
        super(message);
    }
}
