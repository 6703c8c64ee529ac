package com.gongqilink.util;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.os.domain.DomainInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in of the platform's domain list: the settings dravedor.domains (name=host:port,...) and
 * dravedor.master-domain (a name from that list).
 */
public class DomainUtils {

    public static Collection<DomainInfo> getAllDomain() {
        List<DomainInfo> domains = new ArrayList<>();
        for (String entry : FrameworkEnvironment.getSetting("dravedor.domains", "").split(",")) {
            if (StringHelper.isNotBlank(entry)) {
                String[] nameAndAddress = entry.trim().split("=", 2);
                String[] hostAndPort = nameAndAddress[1].split(":");
                domains.add(new DomainInfo(nameAndAddress[0], hostAndPort[0], Integer.parseInt(hostAndPort[1])));
            }
        }
        return domains;
    }

    public static DomainInfo getMasterDomain() {
        String master = FrameworkEnvironment.getSetting("dravedor.master-domain", "");
        for (DomainInfo domain : getAllDomain()) {
            if (domain.getName().equals(master)) {
                return domain;
            }
        }
        return null;
    }
}
