/*
 * Binds one Tenant to the current thread; DynamicDataSource and SaasService.getCurrentTenant read
 * it back.
 */
package com.mimelor.common.saas;

/**
 * <p>
 * 说明：租户的ThreadLocal实现。
 * </p>
 */
public class TenantTokenHolder
{
    private static final ThreadLocal TENANT = new ThreadLocal();

    public static Tenant getTenant()
    {
        return (Tenant) TENANT.get();
    }

    public static void putTenant(Tenant tenant)
    {
        TENANT.set(tenant);
    }
}
