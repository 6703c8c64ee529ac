package dravedor.osclass;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.table.DravedorRecord;

/** Stand-in of the Dravedor platform: the record classes of its tables. */
public class LoadClass {

    /** The record of table SysUser. */
    public static class SysUser extends DravedorRecord {
    }

    public static Class<? extends DravedorRecord> SysUser() {
        return SysUser.class;
    }

    public static DravedorRecord NewInstance(Class<? extends DravedorRecord> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ERPException(e.toString());
        }
    }
}
