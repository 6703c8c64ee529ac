package dravedor.erp.framework.license;

import java.util.List;

/** Stand-in of the Dravedor platform: a licence. */
public class DravedorLicense {

    private String customer;
    private String doc;
    private String id;
    private String licenseStatus;
    private String licenseType;
    private List<String> licensingItems;
    private String project;
    private String signature;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public List<String> getLicensingItems() {
        return licensingItems;
    }

    public void setLicensingItems(List<String> licensingItems) {
        this.licensingItems = licensingItems;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
