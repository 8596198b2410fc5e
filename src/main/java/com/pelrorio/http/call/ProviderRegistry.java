/*
 * Keeps one process-wide Provider class and, on each createProvider call, makes a new instance of
 * it through its public no-argument constructor; setProviderClass swaps the class for all later
 * calls.
 */
package com.pelrorio.http.call;

public final class ProviderRegistry {

    /**
     * DefaultProvider until setProviderClass runs, which AdController's static block does when
     * that class loads.
     */
    private static Class<? extends Provider> providerClass = DefaultProvider.class;

    // Returns null when the registered class cannot be instantiated.
    @SuppressWarnings("unchecked")
    public static <D> Provider<D> createProvider() {
        Provider<D> provider = null;
        try {
            provider = providerClass.newInstance();
        } catch (InstantiationException | IllegalAccessException ignored) {
        }
        return provider;
    }

    public static void setProviderClass(Class<? extends Provider> _providerClass) {
        providerClass = _providerClass;
    }

}
