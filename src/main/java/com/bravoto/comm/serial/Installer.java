/*
 * Module lifecycle hook whose restored startup callback performs no work.
 */
package com.bravoto.comm.serial;

import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
    }
}
