package dravedor.erp.framework.license;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in of the Dravedor platform's licence manager: reads resource/license/NAME.json. It verifies
 * no signature, so every licence it gives is INVALID.
 */
public class LicenseManager {

    public static DravedorLicense getLicense(String name) {
        File file = new File(FrameworkEnvironment.getResourceDir(), "license/" + name + ".json");
        DravedorLicense license = new DravedorLicense();
        license.setId(name);
        if (file.isFile()) {
            try {
                license = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                        DravedorLicense.class);
            } catch (IOException e) {
                throw new ERPException(e.getMessage());
            }
        }
        license.setLicenseStatus("INVALID");
        return license;
    }
}
