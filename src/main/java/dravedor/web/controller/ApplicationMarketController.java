/*
 * Serves the license that LicenseManager holds under the key "framework" at
 * art/market/licenseInfo. It copies the customer, document, id, status, type, licensing items,
 * project and signature into one JSON object.
 */
package dravedor.web.controller;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseManager;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("art/market")
@RestController
public class ApplicationMarketController {

	@RequestMapping("/licenseInfo")
	public String licenseInfo(String appId) {
		DravedorLicense dravedorLicense = LicenseManager.getLicense("framework");
		JSONObject license = new JSONObject();
		license.put("customer", dravedorLicense.getCustomer());
		license.put("doc", dravedorLicense.getDoc());
		license.put("id", dravedorLicense.getId());
		license.put("status", dravedorLicense.getLicenseStatus());
		license.put("type", dravedorLicense.getLicenseType());
		license.put("items", dravedorLicense.getLicensingItems());
		// The project value is sent under the key peoject, so clients must read that key.
		license.put("peoject", dravedorLicense.getProject());
		license.put("signature", dravedorLicense.getSignature());
		
		return license.toJSONString();
	}	
}
