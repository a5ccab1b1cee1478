package com.lanberex.bankeiz.standin;

import android.content.Context;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.os.UserHandle;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the OS's app-link verification state, which Robolectric lacks: registers a
 * domain_verification system service whose DomainVerificationManager reports the given state for
 * one host of the asking package.
 */
public final class DomainVerification {
    private DomainVerification() {}

    public static void install(String host, int state) {
        IDomainVerificationManager service = (IDomainVerificationManager) Proxy.newProxyInstance(
                IDomainVerificationManager.class.getClassLoader(),
                new Class<?>[] {IDomainVerificationManager.class},
                (proxy, method, args) -> {
                    // Only getDomainVerificationUserState is answered here, and any other call of
                    // the manager throws; the one host's state is reported for whatever package
                    // and user ask.
                    if (!method.getName().equals("getDomainVerificationUserState")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    String packageName = (String) args[0];
                    return new DomainVerificationUserState(
                            UUID.nameUUIDFromBytes(packageName.getBytes(StandardCharsets.UTF_8)),
                            packageName, UserHandle.of((Integer) args[1]), true,
                            Map.of(host, state));
                });
        ShadowServiceManager.addBinderService(
                Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager.class, service);
    }
}
