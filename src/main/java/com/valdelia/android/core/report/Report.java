package com.valdelia.android.core.report;

import java.util.List;

/**
 * A certificate-pinning failure report: the connection it was seen on and the chain that was
 * validated. ReportCache compares reports by these five fields.
 */
class Report {
    private final String serverHostname;
    private final String serverIdentity;
    private final int port;
    private final String notedHostname;
    /**
     * Held as passed, not copied, so later changes the caller makes to the list show through
     * getValidatedCertificateChain.
     */
    private final List<String> validatedCertificateChain;

    /**
     * No argument is checked; any of the references may be null.
     */
    Report(String serverHostname, String serverIdentity, int port, String notedHostname,
           List<String> validatedCertificateChain) {
        this.serverHostname = serverHostname;
        this.serverIdentity = serverIdentity;
        this.port = port;
        this.notedHostname = notedHostname;
        this.validatedCertificateChain = validatedCertificateChain;
    }

    String getServerHostname() {
        return serverHostname;
    }

    String getServerIdentity() {
        return serverIdentity;
    }

    int getPort() {
        return port;
    }

    String getNotedHostname() {
        return notedHostname;
    }

    List<String> getValidatedCertificateChain() {
        return validatedCertificateChain;
    }
}
