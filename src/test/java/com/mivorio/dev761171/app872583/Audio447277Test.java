package com.mivorio.dev761171.app872583;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447277Test extends PlaylistScreenTest<Audio447277> {

    public Audio447277Test() {
        super(Audio447277.class);
    }
}
