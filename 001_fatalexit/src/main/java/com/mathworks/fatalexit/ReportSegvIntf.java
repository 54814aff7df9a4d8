/*
 * Abstracts the crash report upload so the dialog's sending code can use substitute
 * implementations.
 */
package com.mathworks.fatalexit;

import com.mathworks.mlwebservices.segv.V1.ws.ReportSegvListener;

public interface ReportSegvIntf
{
    public void reportFile(ReportSegvListener reportSegvListener, String fileName, String emailAddress, String reproSteps, String serviceUrl);
}
