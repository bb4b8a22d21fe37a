/*
 * Reads a scenario XML file through FileStorage into a DOM tree and extracts a name, category,
 * character and a list of Selection objects, which callers then read through the package-level
 * getters. load drives the flow: it opens the file, checks that the document's first child is a
 * scenario element and hands it to parseScenario. parseScenario dispatches each child element to
 * the read helpers or to parseSelection. The per-selection text fields are shared scratch state:
 * parseSelection clears them, the read helpers fill them from child elements, and parseSelection
 * copies them into a new Selection. The lists are never cleared, so a second load on the same
 * instance appends to the results of the first.
 */
package app.speech;

import android.content.Context;

import app.storage.FileStorage;
import app.util.DebugLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ScenarioXmlParser {

    private Context context = null;
    private String scenarioName;
    private String category;
    private String character;
    /**
     * Every accepted selection goes here and also into exactly one of the two lists below, split
     * by whether it has speak text.
     */
    private List selections = new ArrayList();
    private List selectionsWithoutSpeak = new ArrayList();
    private List selectionsWithSpeak = new ArrayList();

    /* variables for selection. */
    private String conditionText;
    /**
     * Together with conditionText, these are scratch fields for the selection currently being
     * parsed; parseSelection resets all five before reading its children.
     */
    private String speakText;
    private String displayText;
    private String delay = null;
    private String displayType = null;

    ScenarioXmlParser(Context parent) {
        context = parent;
    }

    /**
     * Returns null when the node, the name, the attribute map or the attribute is missing, so
     * callers can treat every kind of absence the same way; non-element nodes have no attribute
     * map.
     */
    private String getAttribute(Node node, String attr) {
        if (node == null || attr == null) {
            return null;
        }
        NamedNodeMap nnmap = node.getAttributes();
        if (nnmap == null) {
            return null;
        }
        Node item = nnmap.getNamedItem(attr);
        if (item == null) {
            return null;
        }
        return item.getNodeValue();
    }

    /* return false unless value is a positive integer */

    private boolean isPositive(String s) {
        // Integer.parseInt throws on non-numeric text and on values beyond int range, and the
        // catch turns that into false: "3" passes, while "0", "-2", "abc" and "2147483648" do not.
        if (s == null) {
            return false;
        }
        try {
            if (Integer.parseInt(s) > 0) {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Returns the value of the first child node, or null if there is none.
     */
    private String firstText(Node node) {
        // Only the first child is read, so for <name>Foo<b/>Bar</name> the result is "Foo"; if the
        // first child is an element, DOM gives it a null value and the caller treats the tag as
        // missing.
        Node child = node.getFirstChild();
        if (child == null) {
            return null;
        }
        return child.getNodeValue();
    }

    private boolean readCategory(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        // Identifiers drop every space, tab and newline, so " Weather \n" becomes "Weather"; the
        // condition, speak and display readers keep spaces.
        category = s.replaceAll("[ \t\n]", "");
        return true;
    }
    private boolean readCharacter(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        character = s.replaceAll("[ \t\n]", "");
        return true;
    }

    private boolean readCondition(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        conditionText = s.replaceAll("[\t\n]", ""); /* not remove space */
        return true;
    }

    private boolean readDisplay(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        displayText = s.replaceAll("[\t\n]", ""); /* not remove space */
        // delay and type stay null when absent, and parseSelection then skips the matching setter
        // on the Selection.
        delay = getAttribute(node, "delay");
        displayType = getAttribute(node, "type");
        return true;
    }

    private boolean readName(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        scenarioName = s.replaceAll("[ \t\n]", "");
        return true;
    }

    private boolean parseScenario(Node node) {
        NodeList list = node.getChildNodes();
        boolean isName, isCategory, isChar, isSelection;
        isName = false;
        isCategory = false;
        isChar = false;
        isSelection = false;
        for(int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            String tag = item.getNodeName();
            // A repeated name, category or character overwrites the earlier value, and its flag
            // reflects only the last read, so an empty trailing <name/> fails the scenario.
            if (tag.equals("name") == true) {
                isName = readName(item);
            } else if (tag.equals("category") == true) {
                isCategory = readCategory(item);
            } else if (tag.equals("character") == true) {
                isChar = readCharacter(item);
            } else if (tag.equals("selection") == true) {
                // isSelection becomes true once any selection parses; later selections are still
                // parsed and added when valid, but their results no longer matter, so only a
                // scenario whose selections all fail is rejected.
                if (isSelection == false) {
                    isSelection = parseSelection(item);
                } else {
                    parseSelection(item);
                }
            } else if (tag.equals("#text") == true) {
                /* nothing to do. */
            } else {
                // Whitespace between elements arrives as #text and is skipped above; comments and
                // unexpected tags are only logged and do not fail the scenario.
                DebugLog.logError("XmlScenario", "unknown tag:" + tag);
            }
        }

        if (isName == false || isCategory == false || isChar == false
                || isSelection == false) {
            DebugLog.logInfo("XmlScenario", "scenario false name:" + isName + " cat:" + isCategory +
                    " char:" + isChar + " sel:" + isSelection);
            return false;
        }

        return true;
    }

    private boolean parseSelection(Node node) {
        String id = getAttribute(node, "id");
        String limit = getAttribute(node, "limit");
        String cleardays = getAttribute(node, "cleardays");
        // id must be a positive integer; limit and cleardays go to the Selection unchecked and may
        // be null.
        if (isPositive(id) == false) {
            DebugLog.logError("XmlScenario", "selection id is not valid");
            return false;
        }

        // Resetting here keeps values from the previous selection from leaking into this one, such
        // as a delay set by an earlier display element.
        conditionText = null;
        speakText = null;
        displayText = null;
        delay = null;
        displayType = null;
        Selection select = new Selection();
        select.setId(id);
        select.setLimit(limit);
        select.setDays(cleardays);

        NodeList list = node.getChildNodes();
        for(int i = 0; i < list.getLength(); i++) {
            Node item = list.item(i);
            String tag = item.getNodeName();

            // Other child tags, including #text, are ignored without logging, and a repeated tag
            // overwrites the earlier value.
            if (tag.equals("condition") == true) {
                readCondition(item);
            } else if (tag.equals("speak") == true) {
                readSpeak(item);
            } else if (tag.equals("display") == true) {
                readDisplay(item);
            }
        }
        // A missing or empty condition element yields the condition "default".
        if (conditionText == null) {
            /* condition default set */
            select.setCondition("default");
        } else {
            select.setCondition(conditionText);
        }
        // At least one of speak or display text is required; the other may stay null.
        if (speakText == null && displayText == null) {
            DebugLog.logError("XmlScenario", "speak and display is null");
            return false;
        }
        select.setDisplay(speakText);
        select.setTarget(displayText);
        if (delay != null) {
            select.setDelay(delay);
        }
        if (displayType != null) {
            select.setMessage(displayType);
        }

        selections.add(select);
        // Selections with only display text go to selectionsWithoutSpeak.
        if (speakText == null) {
            selectionsWithoutSpeak.add(select);
        } else {
            selectionsWithSpeak.add(select);
        }
        return true;
    }

    private boolean readSpeak(Node node) {
        String s = firstText(node);
        if (s == null) {
            return false;
        }
        speakText = s.replaceAll("[\t\n]", ""); /* not remove space */
        return true;
    }

    String getCategory() {
        return category;
    }
    String getCharacter() {
        return character;
    }
    List getSelectionsWithoutSpeak() {
        return selectionsWithoutSpeak;
    }
    String getName() {
        return scenarioName;
    }
    List getSelections() {
        return selections;
    }
    List getSelectionsWithSpeak() {
        return selectionsWithSpeak;
    }

    /**
     * Returns true only when the file opens, parses, has a scenario root and parseScenario accepts
     * it; failures are logged, except a null stream, and yield false, with fields possibly left
     * partly filled.
     */
    boolean load(String path) {
        boolean result = false;

        DocumentBuilderFactory dbFact = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = dbFact.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            DebugLog.logError("XmlScenario", "" + e);
            return false;
        }
        FileInputStream fileIn = null;
        try {
            final FileStorage storage = new FileStorage(context);
            fileIn = storage.openInput(path);
            if (fileIn == null) {
                return false;
            }
            Document document = docBuilder.parse(fileIn);
            if (document.getNodeType() != Node.DOCUMENT_NODE) {
                DebugLog.logError("XmlScenario",
                        "xml root is not document_node");
                return false;
            }
            // The first child of the document is used, so a comment or processing instruction
            // before the root element makes the name check fail.
            Node root = document.getFirstChild();
            if (root != null
                    && (root.getNodeName()).equals("scenario") == true) {
                result = parseScenario(root);
            }
        } catch (FileNotFoundException e) {
            DebugLog.logError("XmlScenario", "" + e);
        } catch (SAXException e) {
            DebugLog.logError("XmlScenario", "" + e);
        } catch (IOException e) {
            DebugLog.logError("XmlScenario", "" + e);
        } finally {
            if (fileIn != null) {
                try {
                    // The finally block also runs on the early returns after the stream opens; a
                    // close failure turns an otherwise successful parse into false.
                    fileIn.close();
                } catch (IOException e) {
                    DebugLog.logError("XmlScenario", "" + e);
                    result = false;
                }
            }
        }

        return result;
    }
}
