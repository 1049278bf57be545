/*
 * Reads an application's XML configuration into an IApplicationInstance, and runs the console
 * prompt that stores a license key. loadConfigFile parses the file, fills the instance's property
 * containers and settings, and hands the same root element to loadModules and loadAccessSettings.
 * Most setting reads pass the instance's current value as the default, so an absent element leaves
 * that setting as it was. promptAndSaveLicenseKey reads lines from standard input until
 * Server.decodeSS accepts one, then writes that line to a file under the server home. It exits the
 * process when the server home is missing, a system property blocks the prompt, or the file can't
 * be written.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields and only static methods, so every result depends on the arguments and on the
 * shared state of the classes it calls.
 */
public class ApplicationUtils {
   /**
    * Returns true only when the shared MediaStreamBase.sinfo map yields a non-null value for the
    * looked-up key; nothing here changes that map.
    */
   public static boolean isGood() {
      return MediaStreamBase.sinfo.get("") != null;
   }

   /**
    * Blocks on the console until an accepted key is typed, then saves it. lastInput is shown back
    * to the user before the first prompt when it is non-empty, and after that each rejected line
    * is shown before the next prompt.
    */
   public static void promptAndSaveLicenseKey(String lastInput) {
      String input = "";
      // The key file goes beneath this directory, so both a null result and a path that does not
      // exist on disk log an error and end the process before any prompt appears.
      String path = Bootstrap.getServerHome(2);
      if (path == null) {
         WMSLoggerFactory.getLogger((Class)null).error(FileChunk.getChars(31 * 9, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.getChars(61 * 43, ""));
         System.exit(0);
      } else if (!(new File(path)).exists()) {
         WMSLoggerFactory.getLogger((Class)null).error(FileChunk.getChars(37 * 45, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.insert("", 27 * 57));
         System.exit(0);
      }

      // Builds the key file path as the server home, then a fixed subdirectory name, then the file
      // name from RTMPRequestAdapter.fN; the directory itself is not created here.
      path = path + File.separatorChar + FileChunk.getChars(-5 - -37, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
      File file = new File(path);

      try {
         boolean blocked = false;
         // When this system property equals the fixed value, the prompt is refused: a message is
         // printed and logged and the process exits before reading any input.
         String property = System.getProperty(Base64.insert("", -21 - 59));
         if (property != null && property.equals(Base64.insert("", 38 + 25))) {
            blocked = true;
         }

         if (blocked) {
            System.out.println(Base64.insert("", 5 * 25));
            WMSLoggerFactory.getLogger((Class)null).error(Base64.insert("", 7 * 49));
            System.exit(0);
         }

         // Only an existing file that can't be written stops the process here; a missing file
         // passes, because PrintWriter creates it at the write step below.
         if (file.exists() && !file.canWrite()) {
            System.out.println(Base64.insert("", 1 + 104));
            System.out.println(FileChunk.getChars(216 / 43, "") + file.getPath());
            System.out.println(Base64.insert("", 51 * 29));
            WMSLoggerFactory.getLogger((Class)null).error(FileChunk.getChars(38 - 4, ""));
            System.exit(0);
         }

         // Keep prompting until the entered key is accepted by Server.decodeSS
         do {
            // A new reader wraps System.in on every round and none is closed, so the console
            // stream stays open for the rest of the process.
            InputStreamReader streamReader = new InputStreamReader(System.in);
            BufferedReader reader = new BufferedReader(streamReader);
            if (lastInput.length() > 0) {
               System.out.println(Base64.insert("", 71 - 38) + lastInput);
            }

            System.out.println(Base64.insert("", 715 / 192));
            System.out.println(FileChunk.getChars(448 / 114, ""));
            // If standard input ends, readLine returns null and the length check in the loop
            // condition throws. The catch below logs it, and the write step then fails in turn,
            // which leads to the timed exit.
            input = reader.readLine();
            // Lines shorter than 35 characters are rejected without calling Server.decodeSS,
            // because || short-circuits. For example, a 20-character line prompts again at once,
            // while a 40-character line is passed to decodeSS and ends the loop only if decodeSS
            // returns true.
            lastInput = input;
         } while(input.length() < 35 || !Server.decodeSS(input));
      } catch (Exception e) {
         // An exception in the prompt loop is only logged; control still reaches the write step
         // with whatever input holds at that moment.
         WMSLoggerFactory.getLogger((Class)null).error(FileChunk.getChars(1112 / 197, "") + e.toString());
      }

      try {
         // An empty input writes nothing. Otherwise PrintWriter creates or truncates the file, so
         // any earlier key in it is replaced by this single line.
         if (input.length() > 0) {
            PrintWriter writer = new PrintWriter(file);
            writer.println(input);
            writer.close();
         }
      } catch (Exception e) {
         // Any write failure prints the target path between two messages, then waits, logs and
         // exits; the key is not saved.
         System.out.println(FileChunk.getChars(5 - -30, ""));
         System.out.println(FileChunk.getChars(1051 / 235, "") + file.getPath());
         System.out.println(FileChunk.getChars(1187 / 233, ""));

         try {
            Thread.sleep(10000L);
         } catch (Exception sleepException) {
         }

         WMSLoggerFactory.getLogger((Class)null).error(Base64.insert("", 63 * 39));
         System.exit(0);
      }

   }

   /**
    * Each matched element needs both a name child and a class child; an element missing either is
    * skipped without a message. Each module that is kept is registered with the application and
    * then recorded in the instance's ModuleList under its final name.
    */
   private static void loadModules(IApplicationInstance instance, Element root) {
      try {
         XPath xpath = XMLUtils.newXPathFactory().newXPath();
         String query = FileChunk.getChars(1020 / 203, "");
         XPathExpression expression = xpath.compile(query);
         // A null node set is logged together with the query text. An exception, such as a matched
         // node that is not an Element failing the cast below, stops the loop; modules already
         // added stay registered.
         NodeList nodes = (NodeList)expression.evaluate(root, XPathConstants.NODESET);
         if (nodes != null) {
            for(int i = 0; i < nodes.getLength(); ++i) {
               Element moduleElement = (Element)nodes.item(i);
               Node nameNode = XMLUtils.getNodeByTagName(moduleElement, Base64.insert("", 29 * 29));
               Node classNode = XMLUtils.getNodeByTagName(moduleElement, FileChunk.getChars(40 + 77, ""));
               Node descriptionNode = XMLUtils.getNodeByTagName(moduleElement, FileChunk.getChars(958 / 156, ""));
               Node componentNode = XMLUtils.getNodeByTagName(moduleElement, FileChunk.getChars(694 / 171, ""));
               ModuleList moduleList = instance.getModuleList();
               if (nameNode != null && classNode != null) {
                  String moduleName = XMLUtils.getNodeValue(nameNode);
                  String moduleClass = XMLUtils.getNodeValue(classNode);
                  String description = null;
                  if (descriptionNode != null) {
                     description = XMLUtils.getNodeValue(descriptionNode);
                  }

                  String component = null;
                  if (componentNode != null) {
                     component = XMLUtils.getNodeValue(componentNode);
                  }

                  // Make the module name unique by appending a counter
                  if (moduleList.exists(moduleName)) {
                     int suffix = 1;

                     while(true) {
                        // The counter is appended directly to the name. For example, if "m" and
                        // "m1" already exist, "m1" is tried, then "m2", and the module is stored
                        // as "m2".
                        String candidate = moduleName + "" + suffix + "";
                        if (!moduleList.exists(candidate)) {
                           moduleName = candidate;
                           break;
                        }

                        ++suffix;
                     }
                  }

                  // Only the plain path returns an object from ModuleUtils. A module with a
                  // component goes through addComponentModuleToApp, and its ModuleItem keeps a
                  // null instance.
                  Object moduleInstance = null;
                  if (component == null) {
                     moduleInstance = ModuleUtils.addModuleToApp(instance, moduleName, moduleClass);
                  } else {
                     ModuleUtils.addComponentModuleToApp(instance, component, moduleName, moduleClass);
                  }

                  ModuleItem item = new ModuleItem(moduleName, moduleClass);
                  if (description != null) {
                     item.setDescription(description);
                  }

                  if (component != null) {
                     item.setComponent(component);
                  }

                  item.setInstance(moduleInstance);
                  moduleList.put(moduleName, item);
               }
            }
         } else {
            WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 27 - 41) + query + Base64.insert("", 65 + 59));
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(25 * 37, "") + e.toString());
         e.printStackTrace();
      }

   }

   /**
    * Copies up to six access values from the single node matched by query. Each value is applied
    * only when its tag is present, so a missing tag keeps the instance's existing value, and a
    * missing node changes nothing.
    */
   private static void loadAccessSettings(IApplicationInstance instance, Element root, String query) {
      try {
         XPath xpath = XMLUtils.newXPathFactory().newXPath();
         XPathExpression expression = xpath.compile(query);
         Node node = (Node)expression.evaluate(root, XPathConstants.NODE);
         if (node != null) {
            Element accessElement = (Element)node;
            String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(accessElement, FileChunk.getChars(163 / 41, ""));
            if (sharedObjectReadAccess != null) {
               instance.setSharedObjectReadAccess(sharedObjectReadAccess);
            }

            String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(accessElement, Base64.insert("", 29 * 49));
            if (sharedObjectWriteAccess != null) {
               instance.setSharedObjectWriteAccess(sharedObjectWriteAccess);
            }

            String streamReadAccess = XMLUtils.getNodeValueByTagName(accessElement, Base64.insert("", 41 * 35));
            if (streamReadAccess != null) {
               instance.setStreamReadAccess(streamReadAccess);
            }

            String streamWriteAccess = XMLUtils.getNodeValueByTagName(accessElement, Base64.insert("", 115 + 37));
            if (streamWriteAccess != null) {
               instance.setStreamWriteAccess(streamWriteAccess);
            }

            String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(accessElement, FileChunk.getChars(29 + 20, ""));
            if (streamAudioSampleAccess != null) {
               instance.setStreamAudioSampleAccess(streamAudioSampleAccess);
            }

            String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(accessElement, FileChunk.getChars(15 * 27, ""));
            if (streamVideoSampleAccess != null) {
               instance.setStreamVideoSampleAccess(streamVideoSampleAccess);
            }

            // The debug lines print the values as they are after the copy, including those left
            // unchanged because their tag was absent.
            if (WMSLoggerFactory.getLogger((Class)null).isDebugEnabled()) {
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(15 * 43, "") + instance.getSharedObjectReadAccess());
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 24 + 39) + instance.getSharedObjectWriteAccess());
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1007 / 186, "") + instance.getStreamReadAccess());
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 26 + 51) + instance.getStreamWriteAccess());
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(27 * 3, "") + instance.getStreamAudioSampleAccess());
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(69 + 18, "") + instance.getStreamVideoSampleAccess());
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 126 - 57) + e.toString());
         e.printStackTrace();
      }

   }

   /**
    * Everything after parsing runs inside one try, so an exception at any step skips the rest,
    * while settings already applied stay on the instance. Parse and IO errors are logged with
    * configPath and never reach the caller.
    */
   public static void loadConfigFile(IApplicationInstance instance, String configPath) {
      WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(38 - -8, "") + configPath);

      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // External general and parameter entities are switched off before the builder is made, so
         // entity references in the config don't load outside files.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.parse(configPath);
         XPathFactory xpathFactory = XMLUtils.newXPathFactory();
         XPath xpath = xpathFactory.newXPath();
         if (document != null) {
            Element root = document.getDocumentElement();
            // Each call reads properties found under the root into the matching container that the
            // instance already holds; the containers themselves are not replaced.
            XMLUtils.loadConfigProperies(root, Base64.insert("", 16 - 46), instance.getProperties());
            XMLUtils.loadConfigProperies(root, Base64.insert("", 496 / 125), instance.getStreamProperties());
            XMLUtils.loadConfigProperies(root, Base64.insert("", 9 + 88), instance.getMediaCasterProperties());
            XMLUtils.loadConfigProperies(root, FileChunk.getChars(61 * 43, ""), instance.getMediaReaderProperties());
            XMLUtils.loadConfigProperies(root, FileChunk.getChars(-23 - 38, ""), instance.getMediaWriterProperties());
            XMLUtils.loadConfigProperies(root, Base64.insert("", 56 - -48), instance.getRTPProperties());
            XMLUtils.loadConfigProperies(root, Base64.insert("", 55 * 47), instance.getLiveStreamPacketizerProperties());
            XMLUtils.loadConfigProperies(root, Base64.insert("", -46 + 76), instance.getHTTPStreamerProperties());
            // Modules and access settings are loaded before the scalar settings; both helpers
            // catch their own exceptions, so a failure in either does not stop the reads that
            // follow.
            loadModules(instance, root);
            loadAccessSettings(instance, root, FileChunk.getChars(264 / 78, ""));
            // Each getXMLProperty call with a trailing default returns that default when the
            // element is absent. Passing the current getter value keeps the instance's earlier
            // setting in that case.
            instance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(57 - 6, ""), root, instance.getClientIdleFrequency()));
            instance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(100 + 86, ""), root, instance.getStreamType()));
            instance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 610 / 149), root, instance.getHTTPStreamerList()));
            instance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 647 / 135), root, instance.getLiveStreamPacketizerList()));
            instance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 5 + 53), root, instance.getLiveStreamTranscoderList()));
            instance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(103 - 75, ""), root, instance.getMaxStorageDirDepth()));
            instance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -45 - 6), root, instance.getStreamStorageDir()));
            instance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(37 * 13, ""), root, instance.getStreamKeyDir()));
            instance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(122 - 116, ""), root, instance.getRsoStorageDir()));
            instance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 27 * 31), root, instance.isAcceptConnection()));
            instance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 38 + 92), root, instance.getApplicationTimeout()));
            instance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-57 + 67, ""), root, instance.getPingTimeout()));
            instance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 56 - 2), root, instance.getValidationFrequency()));
            instance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 80 - 78), root, instance.getMaximumPendingWriteBytes()));
            instance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 49 * 29), root, instance.getMaximumPendingReadBytes()));
            instance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 29 - 16), root, instance.getMaximumSetBufferTime()));
            instance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(842 / 134, ""), root, instance.getRepeaterOriginUrl()));
            instance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 73 + 99), root, instance.getRepeaterQueryString()));
            instance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 69 + 77), root, instance.getRTPMaxRTCPWaitTime()));
            instance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 451 / 110), root, instance.getRTPIdleFrequency()));
            instance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(1315 / 207, ""), root, instance.getRTSPSessionTimeout()));
            instance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -19 - 44), root, instance.getRTSPMaximumPendingWriteBytes()));
            instance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(33 * 33, ""), root, instance.getRTSPBindIpAddress()));
            instance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(18 + 126, ""), root, instance.getRTSPConnectionIpAddress()));
            instance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 46 - -41), root, instance.getRTSPConnectionAddressType()));
            instance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1106 / 198, ""), root, instance.getRTSPOriginIpAddress()));
            instance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -54 - -55), root, instance.getRTSPOriginAddressType()));
            // The transport mode is lowercased and matched by prefix: the first prefix gives mode
            // 2, either of the next two gives mode 1, and either of the last two gives mode 3. Any
            // other text logs a warning naming configPath and leaves the mode unchanged.
            String transportMode = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 21 * 11), root, (String)null);
            String value;
            if (transportMode != null) {
               value = transportMode.toLowerCase();
               if (value.startsWith(Base64.insert("", 67 - 45))) {
                  instance.setMediacasterRTPRTSPRTPTransportMode(2);
               } else if (!value.startsWith(FileChunk.getChars(63 * 11, "")) && !value.startsWith(Base64.insert("", 35 * 19))) {
                  if (value.startsWith(Base64.insert("", 15 * 59)) || value.startsWith(Base64.insert("", -52 - -13))) {
                     instance.setMediacasterRTPRTSPRTPTransportMode(3);
                  } else {
                     WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(104 - 69, "") + configPath + Base64.insert("", 621 / 158) + value);
                  }
               } else {
                  instance.setMediacasterRTPRTSPRTPTransportMode(1);
               }
            }

            // This single value sets both the publish and the play authentication method. The
            // separate publish and play reads further down run afterwards, so either of them
            // overrides this shared value.
            value = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 11 * 25), root);
            if (value != null) {
               instance.setRTPPublishAuthenticationMethod(value);
               instance.setRTPPlayAuthenticationMethod(value);
            }

            // Incoming datagram ports: all ports when the element is absent, else a list of single ports and ranges
            String portsQuery = Base64.insert("", -31 - -7);
            // The element's presence is tested with its own XPath query, so an element that is
            // present but empty is not treated as absent.
            XPathExpression portsExpression = xpath.compile(portsQuery);
            Node portsNode = (Node)portsExpression.evaluate(root, XPathConstants.NODE);
            if (portsNode == null) {
               instance.addRTPIncomingDatagramPortAll();
            } else {
               value = XMLUtils.getXMLPropertyStr(xpath, portsQuery, root, (String)null);
               if (value != null) {
                  value = value.replace("", "");
                  String[] ports = value.split(FileChunk.getChars(1394 / 241, ""));

                  // Blank entries are skipped. Each remaining entry becomes either the all-ports
                  // setting, a start and end range, or a single port.
                  for(int i = 0; i < ports.length; ++i) {
                     String entry = ports[i].trim();
                     if (entry.length() > 0) {
                        if (entry.equals("")) {
                           instance.addRTPIncomingDatagramPortAll();
                        } else {
                           int separatorIndex = entry.indexOf("");
                           if (separatorIndex >= 0) {
                              String startText = entry.substring(0, separatorIndex).trim();
                              String endText = entry.substring(separatorIndex + 1).trim();

                              // A bound that doesn't parse becomes -1, and a range is added only
                              // when both bounds are zero or more. For example, "5000" and "5010"
                              // add 5000 to 5010, while "x" and "5010" add nothing. Start and end
                              // are passed in the order they are written, without sorting.
                              int start;
                              try {
                                 start = Integer.parseInt(startText);
                              } catch (Exception e) {
                                 start = -1;
                              }

                              int end;
                              try {
                                 end = Integer.parseInt(endText);
                              } catch (Exception e) {
                                 end = -1;
                              }

                              if (start >= 0 && end >= 0) {
                                 instance.addRTPIncomingDatagramPortRange(start, end);
                              }
                           } else {
                              int port;
                              try {
                                 port = Integer.parseInt(entry);
                              } catch (Exception e) {
                                 port = -1;
                              }

                              if (port >= 0) {
                                 // A single port is stored as a range whose start and end are
                                 // equal, so 6970 becomes 6970 to 6970.
                                 instance.addRTPIncomingDatagramPortRange(port, port);
                              }
                           }
                        }
                     }
                  }
               }
            }

            String publishAuthMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 45 * 5), root);
            if (publishAuthMethod != null) {
               instance.setRTPPublishAuthenticationMethod(publishAuthMethod);
            }

            String playAuthMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(53 * 25, ""), root);
            if (playAuthMethod != null) {
               instance.setRTPPlayAuthenticationMethod(playAuthMethod);
            }

            // The name is turned into an id by RTPStream.avSyncNameToId before it is stored, so
            // the instance keeps the id, not the text.
            String avSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 81 - 35), root);
            if (avSyncMethod != null) {
               instance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));
            }

            // The domain list is applied only when it is non-blank. When the system property is
            // unset, the list is parsed into the instance. When it is set, it must equal one of
            // two fixed values after trimming and lowercasing; otherwise a warning names
            // configPath and the list is ignored.
            String allowDomains = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(409 / 130, ""), root, (String)null);
            if (allowDomains != null) {
               WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 59 * 11) + allowDomains);
               if (allowDomains.trim().length() > 0) {
                  boolean allowDomainsEnabled = true;
                  String property = System.getProperty(Base64.insert("", 476 / 105));
                  if (property != null) {
                     allowDomainsEnabled = property.trim().toLowerCase().equals(FileChunk.getChars(-60 - 51, "")) || property.trim().toLowerCase().equals(Base64.insert("", 25 - -44));
                  }

                  if (allowDomainsEnabled) {
                     instance.parseAllowDomains(allowDomains);
                  } else {
                     WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(51 * 43, "") + configPath + Base64.insert("", 858 / 169) + allowDomains);
                  }
               }
            }

            // The three transcoder values are written into the context object the instance
            // returns; if the instance returns null, the exception ends the remaining reads here.
            LiveStreamTranscoderApplicationContext transcoderContext = instance.getTranscoderApplicationContext();
            transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -9 - -33), root, transcoderContext.getTemplateName()));
            transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(51 + 20, ""), root, transcoderContext.getProfileDir()));
            transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(868 / 143, ""), root, transcoderContext.getTemplateDir()));
            XMLUtils.loadConfigProperies(root, Base64.insert("", 33 * 27), instance.getTranscoderProperties());
            // The mere presence of this element logs an error that names configPath twice. Loading
            // still continues with the DVR settings.
            if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", -5 - -19), root)) {
               WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(321 / 54, "") + configPath + Base64.insert("", 35 * 41) + configPath + "");
            }

            // The recorder list is set on the instance itself, while the store, storage directory,
            // strategy, window and chunk origin go into the DVR context. Each read falls back to
            // its current value when the element is absent.
            DvrApplicationContext dvrContext = instance.getDvrApplicationContext();
            instance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 58 - 26), root, instance.getDvrRecorderList()));
            dvrContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 54 + 36), root, dvrContext.getStoreName()));
            dvrContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1 - 41), root, dvrContext.getStorageDir()));
            dvrContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(35 * 57, ""), root, dvrContext.getArchiveStrategy()));
            dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 25 * 59), root, dvrContext.getWindowDuration()));
            dvrContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 106 + 38), root, dvrContext.getRepeaterChunkOriginUrl()));
            XMLUtils.loadConfigProperies(root, FileChunk.getChars(-46 - 20, ""), instance.getDvrProperties());
         }
      } catch (Exception e) {
         // The log line carries configPath and the exception text; the stack trace is printed as
         // well, and the method returns normally.
         WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 37 * 63) + configPath + Base64.insert("", 35 * 57) + e.toString());
         e.printStackTrace();
      }

   }
}
