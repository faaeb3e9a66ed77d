// Stand-in for Amazon IAP's RequestId: one request's identity, matched by its response.
package com.amazon.device.iap.model;

public final class RequestId {
}
