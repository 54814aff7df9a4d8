/*
 * On a new thread, reads the crash file, posts it with the address and steps as a URL-encoded
 * form, and tells the listener reported on a 2xx status, failed on any other status or exception.
 */
package com.mathworks.mlwebservices.segv.V1.ws;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the report web service client: posts the crash file's name and text, the email
 * address and the reproduction steps to the service as one form, on a thread of its own.
 */
public class ReportSegv
{
    public static void reportFile(final ReportSegvListener listener, final String fileName, final String emailAddress,
                                  final String reproSteps, final String serviceUrl)
    {
        new Thread("ReportSegv")
        {
            public void run()
            {
                boolean reported = false;
                try
                {
                    final String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
                    final String form = "fileName=" + encode(fileName) + "&fileText=" + encode(text)
                            + "&emailAddress=" + encode(emailAddress) + "&reproSteps=" + encode(reproSteps);
                    final HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(form)).build();
                    final int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                    reported = status / 100 == 2;
                }
                catch (Exception e)
                {
                    System.err.println("Could not send the report: " + e);
                }
                if (reported)
                {
                    listener.segvReported();
                }
                else
                {
                    listener.segvFailedToReport();
                }
            }
        }.start();
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
