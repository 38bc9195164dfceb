/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: Capacitor's
 * bridge hands it a client that routes service-worker requests to its local server; the stand-in
 * keeps that client, as no service worker runs here.
 */
package com.obdanex.app.device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("No service worker settings on this device");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
