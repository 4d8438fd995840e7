package com.fenvofen.sm.httpserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.FileEntity;

public class HttpContentProducer extends FileEntity {
  private File file;
  private static int BUF_SIZE = 4096;

  public HttpContentProducer(File file, String aContentType) {
    super(file, aContentType);
    this.file = file;
  }

  @Override
  public void writeTo(final OutputStream outstream) throws IOException {
    if (outstream == null) {
      throw new IllegalArgumentException("Output stream may not be null");
    }

    if (file.exists()) {
      InputStream in = new FileInputStream(file);
      byte[] buffer = new byte[BUF_SIZE];
      try {
        int size = 0;
        while ((size = in.read(buffer)) != -1) {
          outstream.write(buffer, 0, size);
        }
        outstream.flush();
      } finally {
        in.close();
      }
    } else {
      OutputStreamWriter writer = new OutputStreamWriter(outstream);
      String responseString = "<H1>404 Not found</H1>";
      writer.write(responseString);
      writer.flush();
    }
  }
}
