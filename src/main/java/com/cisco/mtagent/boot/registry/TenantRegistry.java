/*
 * Builds one AgentTenant for each subfolder of tenants that holds a tenant.yaml, in folder-name
 * order. Each tenant gets a URLClassLoader over the jars of its folder, sorted by name, whose
 * parent is this class's loader. A missing tenants folder gives an empty list.
 */
package com.cisco.mtagent.boot.registry;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Finds the tenants: each folder tenants/&lt;name&gt;/ under the agent's folder that holds a
 * tenant.yaml is a tenant, whose class loader reads the jars of that folder.
 */
public class TenantRegistry {

    public static final String TENANTS_FOLDER = "tenants";
    public static final String TENANT_CONFIG_FILE = "tenant.yaml";

    public List<AgentTenant> createTenants(String launchedFrom) throws Exception {
        List<AgentTenant> tenants = new ArrayList<>();
        File[] folders = new File(launchedFrom, TENANTS_FOLDER).listFiles(File::isDirectory);
        // listFiles gives null when the tenants folder is absent or is not a directory.
        if (folders == null)
            return tenants;
        // Sorting makes the tenant order the same on every run, e.g. tenants/a before tenants/b.
        Arrays.sort(folders);
        for (File folder : folders) {
            File configFile = new File(folder, TENANT_CONFIG_FILE);
            if (!configFile.isFile())
                continue;
            // A folder with tenant.yaml but no jars still becomes a tenant, whose loader has no
            // URLs and finds classes only through its parent.
            File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
            Arrays.sort(jars);
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++)
                urls[i] = jars[i].toURI().toURL();
            AgentTenant tenant = new AgentTenant(folder.getName(),
                    new URLClassLoader(urls, TenantRegistry.class.getClassLoader()));
            // There is no setter, so this field can be filled in only here; elsewhere it can only
            // be read.
            tenant.configFile = configFile.getPath();
            tenants.add(tenant);
        }
        return tenants;
    }

    @Getter
    public static class AgentTenant {
        private final String name;
        private final URLClassLoader loader;
        private String configFile;

        public AgentTenant(String name, URLClassLoader loader) {
            this.name = name;
            this.loader = loader;
        }
    }
}
