/*
 * Serves fixed CardDAV replies built from XML templates on the class path. service puts the Allow
 * and DAV headers on every reply. For any method but OPTIONS, it reads the whole request body and
 * answers 401 with a Basic challenge when no Authorization header is sent. Otherwise it chooses a
 * template by searching the body text for property names. writeResponse loads that template and
 * fills its numbered placeholders with fresh tags, and no state is kept between requests.
 */
package com.nortetix.zulu.carddav;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExampleContactsServlet extends HttpServlet {

   /**
    * WebDAV Multi-Status code, which HttpServletResponse has no constant for.
    */
   private static final int MULTI_STATUS = 207;

   @Override
   protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      resp.setHeader("Connection","close");
      resp.addHeader("Allow", "OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, COPY, MOVE");
      resp.addHeader("Allow", "MKCOL, PROPFIND, PROPPATCH, LOCK, UNLOCK, REPORT, ACL");
      resp.addHeader("DAV", "1, 2, 3, access-control, addressbook");
      resp.addHeader("DAV", "extended-mkcol");

      // OPTIONS skips all of this and gets the container's default 200 with only the headers
      // above.
      if(!"OPTIONS".equals(req.getMethod())) {
         String xml = getRequestBody(req);

         String pathInfo = req.getPathInfo();
         String authHeader = req.getHeader("Authorization");
         if(authHeader == null) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            String realm = "ZuluContacts";
            resp.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
         } else {
            if("PROPFIND".equals(req.getMethod())) {
               resp.setHeader("ETag", newEtag());
               resp.setStatus(MULTI_STATUS);
               // The checks run in order and the first match wins, so a body naming both
               // current-user-principal and displayname gets rootUserRequest.xml.
               if (xml.contains("current-user-principal")) {
                  writeResponse(resp, "rootUserRequest.xml");
               } else if (xml.contains("addressbook-home-set")) {
                  writeResponse(resp, "addressBookHomeSet.xml");
               } else if (xml.contains("displayname")) {
                  writeResponse(resp, "displayName.xml");
               } else if (xml.contains("resourcetype")) {
                  writeResponse(resp, "resourcetypeDepth1.xml");
               } else if (xml.contains("getctag")) {
                  // S in SimpleDateFormat counts milliseconds, so six S's zero-pad them: 42 ms is
                  // written as 000042.
                  String ctag = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(new Date());
                  writeResponse(resp, "ctag.xml", ctag);
               } else if (xml.contains("getetag")) {
                  // The three tags fill {0}, {1} and {2} of the template.
                  writeResponse(resp, "etagDepth1.xml", newEtag(), newEtag(), newEtag());
               } else {
                  resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
               }
            } else if("REPORT".equals(req.getMethod())) {
               // A REPORT matching neither name, or any other method, leaves status 200 with an
               // empty body.
               if(xml.contains("addressbook-findshared")) {
                  resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                  writeResponse(resp, "supportedReport.xml");
               } else if(xml.contains("addressbook-multiget")) {
                  resp.setStatus(MULTI_STATUS);
                  writeResponse(resp, "contactDataReport.xml", newEtag(), newEtag());
               }
            }
         }
      } // if options > return 200
   }

   private String newEtag() {
      // The value is a quoted float in the range 0 to 1, such as "0.7312", taken from a new Random
      // on each call.
      return "\"" + String.valueOf(new Random().nextFloat()) + "\"";
   }

   private String getRequestBody(HttpServletRequest req) throws IOException {
      ServletInputStream inStream = req.getInputStream();
      try{
         return IOUtils.inputStreamAsString(inStream);
      } finally {
         inStream.close();
      }
   }

   /** Writes the named XML template, replacing each {n} placeholder with args[n]. */
   private void writeResponse(HttpServletResponse resp, String filename, String...args) throws IOException {
      // The name is resolved relative to this class's package.
      InputStream inputStream = getClass().getResourceAsStream(filename);
      Reader reader = new InputStreamReader(inputStream, "utf-8");
      String result;
      try {
         StringBuffer sb = new StringBuffer();
         // Set before getWriter is called so that the utf-8 charset applies to the writer.
         resp.setContentType("text/xml; charset=\"utf-8\"");
         char[] buff = new char[8192];
         int charsRead;
         while ((charsRead = reader.read(buff)) != -1) {
            sb.append(buff, 0, charsRead);
         }
         result = sb.toString();
         for(int n = 0; n < args.length; n++){
            // String.replace swaps every {n} in the template, not just the first one.
            result = result.replace("{"+n+"}", args[n]);
         }
      } finally {
         reader.close();
      }

      PrintWriter writer = resp.getWriter();
      writer.write(result);
   }
}
