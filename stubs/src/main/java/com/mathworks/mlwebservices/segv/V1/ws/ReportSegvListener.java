package com.mathworks.mlwebservices.segv.V1.ws;

/**
 * Stand-in for the report web service client's callback: told how sending a report ended.
 */
public interface ReportSegvListener
{
    void segvReported();

    void segvFailedToReport();
}
