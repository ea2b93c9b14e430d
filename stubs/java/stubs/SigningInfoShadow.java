package stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** Host's part for updates: replaces Robolectric's SigningInfo shadow, which hides the signers, so the real ones come through. */
@Implements(SigningInfo.class)
public class SigningInfoShadow {
}
