/*
 * Runs a loopback HTTP server that decodes each posted form into name-and-value blocks, saves them
 * as a new file in the folder and answers 200.
 */
package com.mathworks.mlwebservices.segv.V1.ws;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the report web service: listens on a loopback port, saves each posted report as
 * one file in a folder and answers 200. Usage: ReportSegvService port folder
 */
public class ReportSegvService
{
    public static void main(String[] args) throws IOException
    {
        final Path folder = Files.createDirectories(Paths.get(args[1]));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final StringBuilder report = new StringBuilder();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                final String[] nameAndValue = field.split("=", 2);
                report.append(nameAndValue[0]).append(":\n")
                      .append(URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8)).append("\n\n");
            }
            final Path saved = Files.createTempFile(folder, "report-", ".txt");
            Files.writeString(saved, report);
            System.out.println("Saved report " + saved);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Report service listening on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
