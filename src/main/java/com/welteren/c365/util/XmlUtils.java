/*
 * Converts XML text into the app's configuration model objects: OSD, STREAMS and StreamConfig,
 * EMAIL, RESPONSESTATUS, FTP, MOVE, a list of P2PV2, CAP_ALARM and IRCUT. Each public parse method
 * builds its own reader with newReader, reads the text that HttpUtils.str2Is makes from the
 * response, and usually checks the root element's name. It then walks the child elements by name
 * and copies their text, or flags derived from it, into a new model object. Children it does not
 * recognise are ignored. parseSTREAMS hands its nested lists to private helpers. parseAll and
 * listNodes only log a document tree, and no method keeps state between calls.
 */
package com.welteren.c365.util;

import android.util.Log;

import com.welteren.c365.model.xmlconfig.CAP_ALARM;
import com.welteren.c365.model.xmlconfig.EMAIL;
import com.welteren.c365.model.xmlconfig.FTP;
import com.welteren.c365.model.xmlconfig.IRCUT;
import com.welteren.c365.model.xmlconfig.MOVE;
import com.welteren.c365.model.xmlconfig.OSD;
import com.welteren.c365.model.xmlconfig.P2PV2;
import com.welteren.c365.model.xmlconfig.RESPONSESTATUS;
import com.welteren.c365.model.xmlconfig.STREAMS;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Only static methods and no fields, so calls share no parser or result state and can be made in
 * any order.
 */
public class XmlUtils {

    // Reader that never resolves external entities or DTDs
    private static SAXReader newReader() {
        // A new reader on every call, so no resolver or parser setting carries over from one parse
        // to the next.
        SAXReader reader = new SAXReader();
        // Each external entity or DTD the document names is answered with an empty character
        // stream instead of being loaded, so the parsed tree comes from the response text alone.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }

    /**
     * Returns null when the text is not well-formed XML or when the root is not OSD. Otherwise it
     * returns an OSD whose displayName and displayTime stay unset unless matching children exist.
     */
    public static OSD parseOSD(String response) {
        SAXReader reader = newReader();
        Document document = null;
        OSD osd = null;
        try {
            // Only DocumentException is caught below. Any other runtime exception from reading or
            // parsing leaves the method and reaches the caller.
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("OSD".equals(resource.getName())) {
                osd = new OSD();
                Iterator<Element> itOSD = resource.elementIterator();
                while (itOSD.hasNext()) {
                    Element osdElem = itOSD.next();
                    if ("DisplayName".equals(osdElem.getName())) {
                        OSD.DisplayName osdName = new OSD.DisplayName();
                        Iterator<Element> itDisplayName = osdElem.elementIterator();
                        while (itDisplayName.hasNext()) {
                            Element displayName = itDisplayName.next();
                            if ("Enable".equals(displayName.getName())) {
                                osdName.enable = displayName.getText();
                            } else if ("PosX".equals(displayName.getName())) {
                                // A PosX or PosY text that is not a plain integer, including
                                // surrounding whitespace, makes Integer.parseInt throw
                                // NumberFormatException. The DocumentException handler does not
                                // catch it, so it reaches the caller.
                                osdName.posX = Integer.parseInt(displayName.getText());
                            } else if ("PosY".equals(displayName.getName())) {
                                osdName.posY = Integer.parseInt(displayName.getText());
                            } else if ("Name".equals(displayName.getName())) {
                                osdName.name = displayName.getText();
                            }
                        }
                        // A later DisplayName element replaces the object built from an earlier
                        // one, so the last occurrence wins.
                        osd.displayName = osdName;
                    } else {
                        // Every child not named DisplayName is parsed as a time block, whatever
                        // its name. A Name child inside it is ignored, and if several such
                        // children appear, the last one becomes displayTime.
                        OSD.DisplayTime osdTime = new OSD.DisplayTime();
                        Iterator<Element> itDisplayTime = osdElem.elementIterator();
                        while (itDisplayTime.hasNext()) {
                            Element displayTime = itDisplayTime.next();
                            if ("Enable".equals(displayTime.getName())) {
                                osdTime.enable = displayTime.getText();
                            } else if ("PosX".equals(displayTime.getName())) {
                                osdTime.posX = Integer.parseInt(displayTime.getText());
                            } else if ("PosY".equals(displayTime.getName())) {
                                osdTime.posY = Integer.parseInt(displayTime.getText());
                            }
                        }
                        osd.displayTime = osdTime;
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return osd;
    }

    /**
     * The root name is not checked, so any well-formed document returns a STREAMS object with both
     * lists set, possibly empty. response must be non-null, because length() is called on it.
     */
    public static STREAMS parseSTREAMS(String response) {
        SAXReader reader = newReader();
        Document document = null;
        STREAMS streamsLast = new STREAMS();
        try {
            if (response.length() == 0) {
            }
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            // Both lists start empty, so a document with neither capability list still yields
            // empty lists rather than null fields.
            List<Map<String, List<STREAMS.Capability>>> list = new ArrayList<Map<String, List<STREAMS.Capability>>>();
            List<STREAMS.CodecCapability> codecList = new ArrayList<STREAMS.CodecCapability>();
            Iterator<Element> itStreams = resource.elementIterator();
            while (itStreams.hasNext()) {
                Element streams = itStreams.next();
                if ("MainStreamCapabilityList".equals(streams.getName())) {
                    // A second MainStreamCapabilityList replaces the first list outright, while
                    // CodecCapabilityList entries below are appended to the same codecList. With
                    // two codec lists of 2 and 3 entries, codecList ends with 5.
                    list = parseStreamsCapList(streams);
                } else if ("CodecCapabilityList".equals(streams.getName())) {
                    codecList = parseStreamsCodecList(streams, codecList);
                }
            }
            streamsLast.capList = list;
            streamsLast.codecList = codecList;
        } catch (DocumentException e) {
            e.printStackTrace();
            // On a parse failure the partly filled object is discarded and the caller gets null.
            streamsLast = null;
        }
        return streamsLast;
    }

    /**
     * response must be non-null, because length() is called on it. Invalid XML returns null.
     */
    public static STREAMS.StreamConfig parseSTREAMSConfig(String response) {
        SAXReader reader = newReader();
        Document document = null;
        STREAMS.StreamConfig streamConfig = null;
        if (response.length() == 0) {
        }
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            // The object is created before the root name is checked. A well-formed document with
            // another root returns an empty StreamConfig, not null.
            streamConfig = new STREAMS.StreamConfig();
            if ("StreamConfig".equals(resource.getName())) {
                Iterator<Element> itStConfig = resource.elementIterator();
                while (itStConfig.hasNext()) {
                    Element stConfig = itStConfig.next();
                    if ("ID".equals(stConfig.getName())) {
                        streamConfig.ID = stConfig.getText();
                    } else if ("StreamType".equals(stConfig.getName())) {
                        streamConfig.StreamType = stConfig.getText();
                    } else if ("VideoCodecType".equals(stConfig.getName())) {
                        streamConfig.VideoCodecType = stConfig.getText();
                    } else if ("ResolutionWidth".equals(stConfig.getName())) {
                        streamConfig.ResolutionWidth = stConfig.getText();
                    } else if ("ResolutionHeigth".equals(stConfig.getName())) {
                        streamConfig.ResolutionHeigth = stConfig.getText();
                    } else if ("FrameRate".equals(stConfig.getName())) {
                        streamConfig.FrameRate = stConfig.getText();
                    } else if ("BitrateType".equals(stConfig.getName())) {
                        streamConfig.BitrateType = stConfig.getText();
                    } else if ("Bitrate".equals(stConfig.getName())) {
                        streamConfig.Bitrate = stConfig.getText();
                    } else if ("FixedQuality".equals(stConfig.getName())) {
                        streamConfig.FixedQuality = stConfig.getText();
                    } else if ("keyFrameInterval".equals(stConfig.getName())) {
                        streamConfig.keyFrameInterval = stConfig.getText();
                    } else if ("Transport".equals(stConfig.getName())) {
                        // Transport itself is always set to an empty string. Only the RTSPURI
                        // child's text is kept, in Transport_RTSPURI, and if several RTSPURI
                        // children appear the last one wins.
                        streamConfig.Transport = "";
                        Iterator<Element> itTransport = stConfig.elementIterator();
                        while (itTransport.hasNext()) {
                            Element transport = itTransport.next();
                            if ("RTSPURI".equals(transport.getName())) {
                                streamConfig.Transport_RTSPURI = transport.getText();
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            streamConfig = null;
        }
        return streamConfig;
    }

    /**
     * Turns each child of the list into one map, whatever the child's name. Under key "main" is a
     * one-element list with that stream's own ID, size and frame rate. Under "sub" and "sec" are
     * the nested lists, present only when those children exist. Example: a child with ID 1 and a
     * SubStreamCapabilityList of two entries gives {main:[cap ID 1], sub:[cap, cap]}, with no
     * "sec" key.
     */
    private static List<Map<String, List<STREAMS.Capability>>> parseStreamsCapList(Element mainStreamCapabilityList) {
        Iterator<Element> itList = mainStreamCapabilityList.elementIterator();
        List<Map<String, List<STREAMS.Capability>>> listFinal = new ArrayList<Map<String, List<STREAMS.Capability>>>();
        while (itList.hasNext()) {
            Element mainStreamCap = itList.next();
            Iterator<Element> itCap = mainStreamCap.elementIterator();
            STREAMS.Capability mainCap = new STREAMS.Capability();
            List<STREAMS.Capability> streamCap = new ArrayList<STREAMS.Capability>();
            Map<String, List<STREAMS.Capability>> hashCapList = new HashMap<String, List<STREAMS.Capability>>();
            while (itCap.hasNext()) {
                Element capEle = itCap.next();
                if ("ID".equals(capEle.getName())) {
                    mainCap.ID = capEle.getText();
                } else if ("ResolutionWidth".equals(capEle.getName())) {
                    mainCap.ResolutionWidth = capEle.getText();
                } else if ("ResolutionHeigth".equals(capEle.getName())) {
                    mainCap.ResolutionHeigth = capEle.getText();
                } else if ("MaxFrameRate".equals(capEle.getName())) {
                    mainCap.MaxFrameRate = capEle.getText();
                } else if ("SubStreamCapabilityList".equals(capEle.getName())) {
                    // A repeated SubStreamCapabilityList or SecondStreamCapabilityList replaces
                    // the earlier list under the same key.
                    hashCapList.put("sub", parseSubCapList(capEle));
                } else if ("SecondStreamCapabilityList".equals(capEle.getName())) {
                    hashCapList.put("sec", parseSubCapList(capEle));
                }
            }
            streamCap.add(mainCap);
            // "main" is put after all children are read, so every map has it, even when the child
            // had no fields and the capability's fields stay unset.
            hashCapList.put("main", streamCap);
            listFinal.add(hashCapList);
        }
        return listFinal;
    }

    /**
     * Every child becomes one Capability, whatever its name, in document order. A child with no
     * recognised fields still adds a Capability with unset fields.
     */
    private static List<STREAMS.Capability> parseSubCapList(Element capList) {
        Iterator<Element> itCapList = capList.elementIterator();
        List<STREAMS.Capability> listCap = new ArrayList<STREAMS.Capability>();
        while (itCapList.hasNext()) {
            Element capability = itCapList.next();
            Iterator<Element> itCapability = capability.elementIterator();
            STREAMS.Capability cap = new STREAMS.Capability();
            while (itCapability.hasNext()) {
                Element capabilityAttr = itCapability.next();
                if ("ID".equals(capabilityAttr.getName())) {
                    cap.ID = capabilityAttr.getText();
                } else if ("ResolutionWidth".equals(capabilityAttr.getName())) {
                    cap.ResolutionWidth = capabilityAttr.getText();
                } else if ("ResolutionHeigth".equals(capabilityAttr.getName())) {
                    cap.ResolutionHeigth = capabilityAttr.getText();
                } else if ("MaxFrameRate".equals(capabilityAttr.getName())) {
                    cap.MaxFrameRate = capabilityAttr.getText();
                }
            }
            listCap.add(cap);
        }
        return listCap;
    }

    /**
     * Appends to the list passed in and returns that same object, so repeated calls with one list
     * accumulate entries. Only children named streamCodecCapability are counted, and others are
     * skipped.
     */
    private static List<STREAMS.CodecCapability> parseStreamsCodecList(Element codecCapList, List<STREAMS.CodecCapability> codecList) {
        Iterator<Element> itCodec = codecCapList.elementIterator();
        while (itCodec.hasNext()) {
            Element streamCodecCap = itCodec.next();
            if ("streamCodecCapability".equals(streamCodecCap.getName())) {
                Iterator<Element> itStreamCodec = streamCodecCap.elementIterator();
                STREAMS.CodecCapability codecCap = new STREAMS.CodecCapability();
                while (itStreamCodec.hasNext()) {
                    Element codeCapAttr = itStreamCodec.next();
                    if ("ID".equals(codeCapAttr.getName())) {
                        codecCap.ID = codeCapAttr.getText();
                    } else if ("Codec".equals(codeCapAttr.getName())) {
                        codecCap.Codec = codeCapAttr.getText();
                    }
                }
                codecList.add(codecCap);
            }
        }
        return codecList;
    }

    /**
     * Returns null for invalid XML or a root other than EMail. Fields whose elements are missing
     * keep whatever the EMAIL constructor set.
     */
    public static EMAIL parseEmail(String response) {
        SAXReader reader = newReader();
        Document document = null;
        EMAIL email = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("EMail".equals(resource.getName())) {
                email = new EMAIL();
                Iterator<Element> itEmail = resource.elementIterator();
                while (itEmail.hasNext()) {
                    Element emailAttr = itEmail.next();
                    if ("Enable".equals(emailAttr.getName())) {
                        // Only the exact text "false" disables. Any other value, including empty,
                        // "False" or "0", sets enable to true.
                        if ("false".equals(emailAttr.getText())) {
                            email.enable = false;
                        } else {
                            email.enable = true;
                        }
                    } else if ("SMTPTLSConfig".equals(emailAttr.getName())) {
                        Iterator<Element> itTLS = emailAttr.elementIterator();
                        while (itTLS.hasNext()) {
                            Element tls = itTLS.next();
                            if ("SMTPTLS".equals(tls.getName())) {
                                // Device values are mapped to the app's labels: "off" to NONE,
                                // "on" to SSL, and TLS and STARTTLS unchanged. Any other value
                                // leaves smtpTLS untouched, and the value is case-sensitive.
                                if ("off".equals(tls.getText())) {
                                    email.smtpTLS = "NONE";
                                } else if ("on".equals(tls.getText())) {
                                    email.smtpTLS = "SSL";
                                } else if ("TLS".equals(tls.getText())) {
                                    email.smtpTLS = "TLS";
                                } else if ("STARTTLS".equals(tls.getText())) {
                                    email.smtpTLS = "STARTTLS";
                                }
                            }
                        }
                    } else if ("SMTPPort".equals(emailAttr.getName())) {
                        email.smtpPort = emailAttr.getText();
                    } else if ("SMTPServer".equals(emailAttr.getName())) {
                        email.smtpServer = emailAttr.getText();
                    } else if ("SenderEmailAddress".equals(emailAttr.getName())) {
                        email.senderAdd = emailAttr.getText();
                    } else if ("SenderEmailPassword".equals(emailAttr.getName())) {
                        email.senderPwd = emailAttr.getText();
                    } else if ("Topic".equals(emailAttr.getName())) {
                        email.topic = emailAttr.getText();
                    } else if ("Message".equals(emailAttr.getName())) {
                        email.message = emailAttr.getText();
                    } else if ("AttachedSnapshot".equals(emailAttr.getName())) {
                        if ("false".equals(emailAttr.getText())) {
                            email.img = false;
                        } else {
                            email.img = true;
                        }
                    } else if ("ReceiverList".equals(emailAttr.getName())) {
                        Iterator<Element> itReceiverList = emailAttr.elementIterator();
                        while (itReceiverList.hasNext()) {
                            Element receiverList = itReceiverList.next();
                            if ("Receiver".equals(receiverList.getName())) {
                                Iterator<Element> itReceiver = receiverList.elementIterator();
                                // i restarts at 0 for each Receiver, so an ID from one receiver
                                // never carries over to the next.
                                int i = 0;
                                while (itReceiver.hasNext()) {
                                    Element receiver = itReceiver.next();
                                    if ("ID".equals(receiver.getName())) {
                                        try {
                                            i = Integer.parseInt(receiver.getText());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("EmailAddress".equals(receiver.getName())) {
                                        // The ID must come before EmailAddress in document order.
                                        // With ID 2 first, the address goes to receiver2. With the
                                        // address first, or an ID outside 1 to 3, or an ID that
                                        // fails to parse while i is still 0, the address is
                                        // dropped.
                                        if (i == 1) {
                                            email.receiver1 = receiver.getText();
                                        } else if (i == 2) {
                                            email.receiver2 = receiver.getText();
                                        } else if (i == 3) {
                                            email.receiver3 = receiver.getText();
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("RefreshIntervals".equals(emailAttr.getName())) {
                        try {
                            // A non-numeric value is caught and logged here, and interval keeps
                            // its earlier value.
                            email.interval = Integer.parseInt(emailAttr.getText());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Returns null for invalid XML or a root other than ResponseStatus. statusCode is kept as raw
     * text, not converted to a number.
     */
    public static RESPONSESTATUS parseResponse(String response) {
        SAXReader reader = newReader();
        RESPONSESTATUS responsestatus = null;
        Document document = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("ResponseStatus".equals(resource.getName())) {
                responsestatus = new RESPONSESTATUS();
                Iterator<Element> itResponse = resource.elementIterator();
                while (itResponse.hasNext()) {
                    Element responseAttr = itResponse.next();
                    if ("requestURL".equals(responseAttr.getName())) {
                        responsestatus.requestURL = responseAttr.getText();
                    } else if ("statusCode".equals(responseAttr.getName())) {
                        responsestatus.statusCode = responseAttr.getText();
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return responsestatus;
    }

    /**
     * Returns null for invalid XML or a root other than FTP. Port and the other values are kept as
     * raw strings.
     */
    public static FTP parseFTP(String response) {
        SAXReader reader = newReader();
        Document document = null;
        FTP ftp = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("FTP".equals(resource.getName())) {
                ftp = new FTP();
                Iterator<Element> itFTP = resource.elementIterator();
                while (itFTP.hasNext()) {
                    Element ftpAttr = itFTP.next();
                    if ("Enable".equals(ftpAttr.getName())) {
                        // Only the exact text "true" sets the flag. Any other value leaves enable
                        // as the FTP constructor set it, rather than forcing it off.
                        if ("true".equals(ftpAttr.getText())) {
                            ftp.enable = true;
                        }
                    } else if ("UserName".equals(ftpAttr.getName())) {
                        ftp.userName = ftpAttr.getText();
                    } else if ("IPAddress".equals(ftpAttr.getName())) {
                        ftp.server = ftpAttr.getText();
                    } else if ("Port".equals(ftpAttr.getName())) {
                        ftp.port = ftpAttr.getText();
                    } else if ("TransferContentTypeMask".equals(ftpAttr.getName())) {
                        ftp.contentMask = ftpAttr.getText();
                    } else if ("FTPMode".equals(ftpAttr.getName())) {
                        ftp.mode = ftpAttr.getText();
                    } else if ("StorageDirectory".equals(ftpAttr.getName())) {
                        ftp.file = ftpAttr.getText();
                    } else if ("Status".equals(ftpAttr.getName())) {
                        ftp.status = ftpAttr.getText();
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return ftp;
    }

    /**
     * Returns null for invalid XML or a root other than Motion. Boolean flags are only ever set to
     * true here, so a "false" or missing element leaves the MOVE default in place.
     */
    public static MOVE parseMove(String response) {
        SAXReader reader = newReader();
        Document document = null;
        MOVE move = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("Motion".equals(resource.getName())) {
                move = new MOVE();
                Iterator<Element> itMoveAttr = resource.elementIterator();
                while (itMoveAttr.hasNext()) {
                    Element moveAttr = itMoveAttr.next();
                    if ("Enable".equals(moveAttr.getName())) {
                        if ("true".equals(moveAttr.getText())) {
                            move.enable = true;
                        }
                    } else if ("Senstive".equals(moveAttr.getName())) {
                        move.senstive = moveAttr.getText();
                    } else if ("Trigger".equals(moveAttr.getName())) {
                        Iterator<Element> itTrigger = moveAttr.elementIterator();
                        while (itTrigger.hasNext()) {
                            Element trigger = itTrigger.next();
                            if ("Mail".equals(trigger.getName())) {
                                Iterator<Element> itChild = trigger.elementIterator();
                                // Only the first child element of the trigger is looked at,
                                // whatever its name. A true flag in a second child is not seen.
                                if (itChild.hasNext() && "true".equals(itChild.next().getText())) {
                                    move.mail = true;
                                    continue;
                                }
                            } else if ("Ftp".equals(trigger.getName())) {
                                Iterator<Element> itChild = trigger.elementIterator();
                                if (itChild.hasNext() && "true".equals(itChild.next().getText())) {
                                    move.ftp = true;
                                    continue;
                                }
                            } else if ("Snapshot".equals(trigger.getName())) {
                                Iterator<Element> itChild = trigger.elementIterator();
                                if (itChild.hasNext() && "true".equals(itChild.next().getText())) {
                                    move.snapshot = true;
                                    continue;
                                }
                            } else if ("Record".equals(trigger.getName())) {
                                Iterator<Element> itChild = trigger.elementIterator();
                                if (itChild.hasNext() && "true".equals(itChild.next().getText())) {
                                    move.record = true;
                                    continue;
                                }
                            } else if ("Push".equals(trigger.getName())) {
                                // Unlike the other triggers, push is stored as the string "true"
                                // or "false". It scans every child for Enable, so the last Enable
                                // wins. Any other text leaves push unchanged.
                                Iterator<Element> itChild = trigger.elementIterator();
                                while (itChild.hasNext()) {
                                    Element elementPush = itChild.next();
                                    if ("Enable".equals(elementPush.getName())) {
                                        if ("true".equals(elementPush.getText().toString())) {
                                            move.push = "true";
                                        } else if ("false".equals(elementPush.getText().toString())) {
                                            move.push = "false";
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("Schedule".equals(moveAttr.getName())) {
                        // AllDay needs the exact text "true". The seven TimeBlock texts are copied
                        // raw, one field per block name, and an eighth or unknown block name is
                        // ignored.
                        Iterator<Element> itTimeBlock = moveAttr.elementIterator();
                        while (itTimeBlock.hasNext()) {
                            Element timeBlock = itTimeBlock.next();
                            if ("AllDay".equals(timeBlock.getName())) {
                                if ("true".equals(timeBlock.getText())) {
                                    move.allday = true;
                                }
                            } else if ("TimeBlockList".equals(timeBlock.getName())) {
                                Iterator<Element> itBlock = timeBlock.elementIterator();
                                while (itBlock.hasNext()) {
                                    Element block = itBlock.next();
                                    if ("TimeBlock_0".equals(block.getName())) {
                                        move.timeBlock_0 = block.getText();
                                    } else if ("TimeBlock_1".equals(block.getName())) {
                                        move.timeBlock_1 = block.getText();
                                    } else if ("TimeBlock_2".equals(block.getName())) {
                                        move.timeBlock_2 = block.getText();
                                    } else if ("TimeBlock_3".equals(block.getName())) {
                                        move.timeBlock_3 = block.getText();
                                    } else if ("TimeBlock_4".equals(block.getName())) {
                                        move.timeBlock_4 = block.getText();
                                    } else if ("TimeBlock_5".equals(block.getName())) {
                                        move.timeBlock_5 = block.getText();
                                    } else if ("TimeBlock_6".equals(block.getName())) {
                                        move.timeBlock_6 = block.getText();
                                    }
                                }
                            }
                        }
                    } else if ("MotionRegionList".equals(moveAttr.getName())) {
                        // Region details are not stored. isRegion becomes true as soon as any
                        // Region holds an ID child, and stays false for an empty region list.
                        Iterator<Element> itRegionList = moveAttr.elementIterator();
                        while (itRegionList.hasNext()) {
                            Element regionList = itRegionList.next();
                            if ("Region".equals(regionList.getName())) {
                                Iterator<Element> itRegion = regionList.elementIterator();
                                while (itRegion.hasNext()) {
                                    Element region = itRegion.next();
                                    if ("ID".equals(region.getName())) {
                                        move.isRegion = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return move;
    }

    /**
     * Never returns null: invalid XML or a root other than P2PList gives an empty list. Otherwise
     * there is one P2PV2 per P2P child, in document order.
     */
    public static List<P2PV2> parseP2p(String response) {
        SAXReader reader = newReader();
        Document document = null;
        List<P2PV2> list =new ArrayList<P2PV2>();
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("P2PList".equals(resource.getName())){
                Iterator<Element> itP2P = resource.elementIterator();
                while (itP2P.hasNext()){
                    Element ele = itP2P.next();
                    if ("P2P".equals(ele.getName())) {
                        P2PV2 p2p = new P2PV2();
                        Iterator<Element> itChild = ele.elementIterator();
                        while (itChild.hasNext()) {
                            Element child = itChild.next();
                            if ("ID".equals(child.getName())) {
                                p2p.id = child.getText();
                            } else if ("UUID".equals(child.getName())) {
                                p2p.uuid = child.getText();
                            }
                        }
                        list.add(p2p);
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null for invalid XML, a root other than Device, or when no Channel is found.
     */
    public static CAP_ALARM parseCAP(String response) {
        SAXReader reader = newReader();
        Document document = null;
        CAP_ALARM msg = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            if ("Device".equals(resource.getName())){
                Iterator<Element> itFunc = resource.elementIterator();
                // Only the first child of Device, and then only its first child, are examined. If
                // either is missing or has a different name, the result is null even when a
                // matching element comes later.
                if (!itFunc.hasNext()) return null;
                Element func = itFunc.next();
                if ("FunctionListAboutChannel".equals(func.getName())){
                    Iterator<Element> itList = func.elementIterator();
                    if (!itList.hasNext()) return null;
                    Element eleList = itList.next();
                    if ("ChannelList".equals(eleList.getName())) {
                        Iterator<Element> itAlarm = eleList.elementIterator();
                        while (itAlarm.hasNext()){
                            Element alarm = itAlarm.next();
                            if ("Channel".equals(alarm.getName())) {
                                // Each Channel replaces msg with a new object, so with several
                                // channels only the last one's capabilities are returned.
                                msg = new CAP_ALARM();
                                List<Attribute> list=alarm.attributes();
                                // Every attribute is written into ChannelID in turn, so the value
                                // of the last attribute wins, whatever its name.
                                for(Attribute attr:list){
                                    msg.ChannelID = attr.getValue();
                                }
                                Iterator<Element> itCap = alarm.elementIterator();
                                while (itCap.hasNext()){
                                    Element capElem = itCap.next();
                                    if ("ColorNight".equals(capElem.getName())){
                                        // These two checks need upper-case "TRUE", while the
                                        // motion levels below need lower-case "true". The other
                                        // case leaves the flag unset.
                                        if ("TRUE".equals(capElem.getText())){
                                            msg.ColorNight = true;
                                        }
                                    } else if ("IntelligentNight".equals(capElem.getName())){
                                        if ("TRUE".equals(capElem.getText())){
                                            msg.IntelligentNight = true;
                                        }
                                    } else if ("MotionSenstive".equals(capElem.getName())){
                                        Iterator<Element> itMotion = capElem.elementIterator();
                                        while (itMotion.hasNext()){
                                            Element motion = itMotion.next();
                                            if ("Highest".equals(motion.getName())){
                                                // Each sensitivity level is a separate flag, so any
                                                // combination of the five can be true at once.
                                                if ("true".equals(motion.getText())){
                                                    msg.Highest = true;
                                                }
                                            } else if ("High".equals(motion.getName())){
                                                if ("true".equals(motion.getText())){
                                                    msg.High = true;
                                                }
                                            }  else if ("Middle".equals(motion.getName())){
                                                if ("true".equals(motion.getText())){
                                                    msg.Middle = true;
                                                }
                                            }  else if ("Low".equals(motion.getName())){
                                                if ("true".equals(motion.getText())){
                                                    msg.Low = true;
                                                }
                                            }  else if ("Lowest".equals(motion.getName())){
                                                if ("true".equals(motion.getText())){
                                                    msg.Lowest = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Returns null for invalid XML or a root not named exactly IrCutFillter. Every value,
     * including times and Mode, is copied as raw text.
     */
    public static IRCUT parseIRCUT(String response){
        SAXReader reader = newReader();
        Document document = null;
        IRCUT ircutMsg = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            // The object is created only after the root matches, so a wrong root gives null rather
            // than an empty IRCUT.
            if ("IrCutFillter".equals(resource.getName())) {
                Iterator<Element> itIr = resource.elementIterator();
                ircutMsg = new IRCUT();
                while (itIr.hasNext()) {
                    Element eleIr = itIr.next();
                    if ("Mode".equals(eleIr.getName())) {
                        ircutMsg.Mode = eleIr.getText();
                    } else if ("DayStartTime".equals(eleIr.getName())) {
                        ircutMsg.DayStartTime = eleIr.getText();
                    } else if ("DayEndTime".equals(eleIr.getName())) {
                        ircutMsg.DayEndTime = eleIr.getText();
                    } else if ("Sensitivity".equals(eleIr.getName())) {
                        ircutMsg.Sensitivity = eleIr.getText();
                    } else if ("SwitchTime".equals(eleIr.getName())) {
                        ircutMsg.SwitchTime = eleIr.getText();
                    } else if ("IrCutReverse".equals(eleIr.getName())) {
                        ircutMsg.IrCutReverse = eleIr.getText();
                    }else if ("ColorLastTime".equals(eleIr.getName())) {
                        ircutMsg.ColorLastTime = eleIr.getText();
                    }
                }
            }
        } catch (DocumentException e){
            e.printStackTrace();
        }
        return ircutMsg;
    }

    /**
     * Only logs the tree via listNodes and returns nothing. A parse failure is printed and nothing
     * is logged.
     */
    public static void parseAll(String response){
        SAXReader reader = newReader();
        Document document = null;
        try {
            document = reader.read(HttpUtils.str2Is(response));
            Element resource = document.getRootElement();
            listNodes(resource);
        } catch (DocumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, in pre-order. For each element it logs the name, then each
     * attribute, then its text, before recursing into its child elements in order. Recursion depth
     * equals the document's nesting depth.
     */
    public static void listNodes(Element node) {
        Log.e("dev_osd", "当前节点的名称：" + node.getName());
        List<Attribute> list = node.attributes();
        for (Attribute attribute : list) {
            Log.e("dev_osd", "属性" + attribute.getName() + ":" + attribute.getValue());
        }
        //如果当前节点内容不为空，则输出
        if (!(node.getTextTrim().equals(""))) {
            // The emptiness test uses the trimmed text, but the logged value is the untrimmed
            // text. An element holding only whitespace or child elements logs no text line.
            Log.e("dev_osd", node.getName() + "："+ node.getText());
        }
        // 同时迭代当前节点下面的所有子节点
        // 使用递归
        Iterator<Element> iterator = node.elementIterator();
        // Only element children are visited, so text and attributes reach the log only through the
        // lines above.
        while (iterator.hasNext()) {
            Element e = iterator.next();
            listNodes(e);
        }
    }


}
