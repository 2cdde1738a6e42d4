package com.zalnoren.profiler.comm;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.certificate.LicenseCertificate;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the domain certificate from the "domain.crp" file.
 */
final class DomainLoader {
  // the id from domain
  private static int domainId = 0x80000000;
  
  // the domain object
  private static KeyedCertificate domain;
  
  /**
   * Returns domainId or negative if it wasn't initialized or has been expired
   */
  static int readDomainId(String directory) {
    // Integer.MIN_VALUE marks "not loaded yet"; once a non-negative day count is stored the file
    // is never read again.
    if(DomainLoader.domainId == 0x80000000) {
      FileInputStream fis = null;
      try {
        File domainFile = new File(directory, "domain.crp");
        fis = new FileInputStream(domainFile);
        LicenseCertificate lc = new LicenseCertificate(fis);
        if(!lc.isValid()) {
          return -1;
        }
        
        // The domain is stored before the expiry check, so getDomain can return an expired
        // certificate.
        domain = (KeyedCertificate) lc.toInfo();
        
        int remainingDays = lc.getRemainingDays(false);
        
        if(remainingDays < 0) {
          // An expired licence returns its negative day count without caching, so the next call
          // reads the file again.
          return remainingDays;
        }
        domainId = remainingDays;
      } catch(Throwable t) {
        /* ignore */
      } finally {
        try {
          if(fis != null) {
            fis.close();
          }
        } catch (IOException e) {
          /* ignore */
        }
      }
    }

    return domainId;
  }
  
  /**
   * @return the domain object
   */
  static KeyedCertificate getDomain() {
    // Null until readDomainId has read a valid certificate.
    return domain;
  }
}
