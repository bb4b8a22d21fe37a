/*
 * Reads a scenario XML stream into a DockScenario by recursive descent over an XmlPullParser.
 * parse looks for dockScenario; each parseX method reads events until its own end tag and hands
 * child elements to the next level down (dockScenario to action or repeatTimes, action to
 * dockRotation, cameraDetection or wait, and those to their value elements). The add and
 * setRepeatTimes helpers create the scenario on first use, so a document that adds nothing gives
 * null. The scenario field is never reset, so a second parse on the same instance adds to the
 * first result. Reaching the end of input inside an element throws IllegalStateException, which
 * parse turns into null.
 */
package jp.co.welrirel.android.dockif;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScenarioParser {

    private DockScenario scenario = null;

    /**
     * Maps lowercased speed words to levels: low 1, mid 2, high 3.
     */
    private static final HashMap speedLevels;

    static {
        speedLevels = new HashMap();
        speedLevels.put("low", 1);
        speedLevels.put("mid", 2);
        speedLevels.put("high", 3);
    }

    /**
     * Maps lowercased control words to flags: start is true, stop is false.
     */
    private static final HashMap controlFlags;

    static {
        controlFlags = new HashMap();
        controlFlags.put("start", true);
        controlFlags.put("stop", false);
    }

    /**
     * These four helpers create the scenario only when the first value arrives, which is how parse
     * can return null for an empty document.
     */
    private void setRepeatTimes(int times) {
        if (scenario == null) {
            scenario = new DockScenario();
        }
        scenario.setRepeatTimes(times);
    }

    private void addRotation(int angle, int speed) {
        if (scenario == null) {
            scenario = new DockScenario();
        }
        scenario.addRotation(angle, speed);
    }

    private void addDetection(boolean control, boolean stopRotateWhenFind) {
        if (scenario == null) {
            scenario = new DockScenario();
        }
        scenario.addDetection(control, stopRotateWhenFind);
    }

    private void addWait(long time) {
        if (scenario == null) {
            scenario = new DockScenario();
        }
        scenario.addWait(time);
    }

    /**
     * Throws on END_DOCUMENT, so every element loop stops instead of spinning when the input ends
     * before the closing tag.
     */
    private boolean isEndTag(XmlPullParser parser, int eventType, String tagName) {
        boolean result = false;

        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new IllegalStateException();
        }

        if (eventType == XmlPullParser.END_TAG
                && parser.getName().equals(tagName)) {
            result = true;
        }

        return result;
    }

    private boolean isStartTag(XmlPullParser parser, int eventType, String tagName) {
        boolean result = false;

        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new IllegalStateException();
        }

        String foo = parser.getName();
        if (eventType == XmlPullParser.START_TAG
                && parser.getName().equals(tagName)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the level for the text inside speed, or null; if the text is split into several TEXT
     * events, the last one wins.
     */
    private Integer parseSpeed(XmlPullParser parser) {
        Integer speedLevel = null;

        try {
            int eventType = parser.next();

            while (!isEndTag(parser, eventType, "speed")) {
                if (eventType == XmlPullParser.TEXT) {
                    // An unknown word such as "fast" finds no entry and gives null without an
                    // exception; "HIGH" gives 3 because the text is lowercased first.
                    speedLevel = (Integer) speedLevels.get(parser.getText().toLowerCase());
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return speedLevel;
    }

    /**
     * Returns the integer inside angle, or null when there is none.
     */
    private Integer parseAngle(XmlPullParser parser) {
        Integer angle = null;

        try {
            int eventType = parser.next();

            while (!isEndTag(parser, eventType, "angle")) {
                if (eventType == XmlPullParser.TEXT) {
                    // Text that is not a number, such as "ninety", throws NumberFormatException;
                    // the catch ends the loop and returns the value held so far.
                    angle = Integer.valueOf(parser.getText());
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return angle;
    }

    /**
     * Same as parseAngle, but for a long inside time.
     */
    private Long parseTime(XmlPullParser parser) {
        Long time = null;

        try {
            int eventType = parser.next();

            while (!isEndTag(parser, eventType, "time")) {
                if (eventType == XmlPullParser.TEXT) {
                    time = Long.valueOf(parser.getText());
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Reads one dockRotation element. For example, angle 90 and speed High add a rotation of angle
     * 90 at speed 3.
     */
    private boolean parseDockRotation(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();

            Integer angle = null;
            Integer speed = null;
            while (!isEndTag(parser, eventType, "dockRotation")) {
                if (isStartTag(parser, eventType, "angle")) {
                    angle = parseAngle(parser);
                } else if (isStartTag(parser, eventType, "speed")) {
                    speed = parseSpeed(parser);
                }

                eventType = parser.next();
            }

            // A rotation with no angle is dropped; a missing or unknown speed becomes 0.
            if (angle != null) {
                if (speed == null) speed = 0;
                addRotation(angle.intValue(), speed.intValue());
            }

            result = true;
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the flag for the text inside control, and true if the element has no text.
     */
    private boolean parseControl(XmlPullParser parser) {
        boolean control = true;

        try {
            int eventType = parser.next();
            while (!isEndTag(parser, eventType, "control")) {
                if (eventType == XmlPullParser.TEXT) {
                    Boolean tmp = (Boolean) controlFlags.get(parser.getText().toLowerCase());
                    // An unknown word gives a null Boolean, and unboxing it throws
                    // NullPointerException; the catch below then ends the loop and returns the
                    // value held so far.
                    control = tmp.booleanValue();
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return control;
    }

    /**
     * Always adds one detection step, even for an empty element; control defaults to true and
     * stopRotateWhenFind to false.
     */
    private boolean parseCameraDetection(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();

            // Defaults:
            boolean control = true;
            boolean stopRotateWhenFind = false;

            while (!isEndTag(parser, eventType, "cameraDetection")) {
                if (isStartTag(parser, eventType, "control")) {
                    control = parseControl(parser);
                } else if (isStartTag(parser, eventType, "stopRotateWhenFind")) {
                    // Only the presence of the stopRotateWhenFind start tag counts; its content is
                    // never read, so text such as false still gives true.
                    stopRotateWhenFind = true;
                }

                eventType = parser.next();
            }

            addDetection(control, stopRotateWhenFind);
            result = true;
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads one wait element; it adds a step only when a time value was parsed.
     */
    private boolean parseWait(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();

            Long time = null;
            while (!isEndTag(parser, eventType, "wait")) {
                if (isStartTag(parser, eventType, "time")) {
                    time = parseTime(parser);
                }

                eventType = parser.next();
            }

            if (time != null) {
                addWait(time.longValue());
            }

            result = true;
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Passes each dockRotation, cameraDetection or wait child to its parser in document order, so
     * steps are added in the order they appear; other child tags are skipped.
     */
    private boolean parseAction(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();
            while (!isEndTag(parser, eventType, "action")) {
                if (isStartTag(parser, eventType, "dockRotation")) {
                    parseDockRotation(parser);
                } else if (isStartTag(parser, eventType, "cameraDetection")) {
                    parseCameraDetection(parser);
                } else if (isStartTag(parser, eventType, "wait")) {
                    parseWait(parser);
                }

                eventType = parser.next();
            }

            result = true;
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the integer inside repeatTimes; non-numeric text ends the loop through the
     * NumberFormatException catch and leaves the count unchanged.
     */
    private boolean parseRepeatTimes(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();

            Integer times = null;
            while (!isEndTag(parser, eventType, "repeatTimes")) {
                if (eventType == XmlPullParser.TEXT) {
                    times = Integer.valueOf(parser.getText());
                }

                eventType = parser.next();
            }

            // DockScenario clamps the value, so 0 or a negative number becomes 1.
            if (times != null) setRepeatTimes(times.intValue());
            result = true;

        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the children of dockScenario; repeatTimes may appear before or after the actions,
     * since it only sets a count.
     */
    private boolean parseDockScenario(XmlPullParser parser) {
        boolean result = false;

        try {
            int eventType = parser.next();
            while (!isEndTag(parser, eventType, "dockScenario")) {
                if (isStartTag(parser, eventType, "action")) {
                    parseAction(parser);
                } else if (isStartTag(parser, eventType, "repeatTimes")) {
                    parseRepeatTimes(parser);
                }

                eventType = parser.next();
            }

            result = true;
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @return ドックシナリオオブジェクト
     */
    public DockScenario parse(InputStream input) {
        // Reads the stream as UTF-8. A read or XML error, a truncated element or a
        // NullPointerException escaping a lower level all print a stack trace and return null.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();

            // Every dockScenario element in the document is parsed, and all of them add to the
            // same scenario.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (isStartTag(parser, eventType, "dockScenario")) {
                    parseDockScenario(parser);
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            // Thrown when the input ends before the closing tag is reached, or for a read or XML
            // error inside a dockScenario element
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        // Null if no action or repeatTimes element added anything.
        return scenario;
    }

}
