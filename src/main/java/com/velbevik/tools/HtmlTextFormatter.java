/*
 * Collects plain text as jsoup walks the nodes. head adds text nodes, and starts a new line before
 * block elements and list items. tail ends block lines and turns br into a newline. newLine adds
 * nothing at the start or after an existing newline, so nested blocks give one break, not several.
 * toString trims the ends.
 */
package com.velbevik.tools;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns an HTML document into plain text: line breaks for br, paragraphs, headings, divs and
 * list items ("• " before each item).
 */
public final class HtmlTextFormatter {

    /** Collects the text while jsoup's NodeTraversor walks the document. */
    public static final class NodeVisitor implements org.jsoup.select.NodeVisitor {

        private final StringBuilder text = new StringBuilder();

        @Override
        public void head(Node node, int depth) {
            if (node instanceof TextNode) {
                text.append(((TextNode) node).text());
            } else if (node instanceof Element) {
                final String name = ((Element) node).normalName();
                // Worked example: "<ul><li>A</li><li>B</li></ul>" gives "• A\n• B", because only
                // the second li opens a line and the trailing newline from ul is trimmed.
                if ("li".equals(name)) {
                    newLine();
                    text.append("\u2022 ");
                } else if (isBlock(name)) {
                    newLine();
                }
            }
        }

        @Override
        public void tail(Node node, int depth) {
            if (node instanceof Element) {
                final String name = ((Element) node).normalName();
                // br always appends, unlike newLine, so two br in a row leave a blank line.
                if ("br".equals(name)) {
                    text.append('\n');
                } else if (isBlock(name)) {
                    newLine();
                }
            }
        }

        private static boolean isBlock(String name) {
            return "p".equals(name) || "div".equals(name) || "ul".equals(name) || "ol".equals(name)
                    || "tr".equals(name) || (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1)));
        }

        private void newLine() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            }
        }

        @Override
        public String toString() {
            return text.toString().trim();
        }
    }
}
