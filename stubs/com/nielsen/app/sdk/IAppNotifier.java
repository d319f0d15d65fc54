// Stand-in for the audience-measurement SDK's com.nielsen.app.sdk.IAppNotifier (the measurement service is not
// part of this build): the app object handed to the SDK for its notices. The code calls nothing on it, so it holds
// no members here.
package com.nielsen.app.sdk;

public interface IAppNotifier {
}
