package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.utils.GeneralUtils;
import com.singularity.mtagent.boot.instrumentation.MethodEntryAndExitOSGIProxy;

/**
 * Chooses the entry and exit class that instrumented methods call.
 */
public class InstrumentMethod {

    private final GeneralUtils generalUtils;
    private final Controller controller;
    private String methodEntryClassName = MethodEntryAndExit.class.getName();

    public InstrumentMethod(GeneralUtils generalUtils, Controller controller) {
        this.generalUtils = generalUtils;
        this.controller = controller;
    }

    /**
     * Switches to the com.singularity entry class of the APM agent's dynamic service.
     */
    public void setUseComSingularityMethodEntry() {
        methodEntryClassName = MethodEntryAndExitOSGIProxy.class.getName();
        generalUtils.setIsOSGIProxy(true);
        controller.setAPMAgent(true);
    }

    /**
     * Loads the entry class in use; fails when it can't.
     */
    public void checkBootInstrumentationClasses() throws Exception {
        Class.forName(methodEntryClassName, true, getClass().getClassLoader());
    }
}
