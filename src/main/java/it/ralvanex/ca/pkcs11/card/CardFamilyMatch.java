/*
 * Pairs a CardFamily with the name of the terminal it was linked to; both fields can be
 * reassigned.
 */
package it.ralvanex.ca.pkcs11.card;

public class CardFamilyMatch {
    private CardFamily family;
    private String terminalName;

    public CardFamilyMatch(CardFamily family, String terminalName) {
        this.family = family;
        this.terminalName = terminalName;
    }

    public CardFamily getFamily() {
        return family;
    }

    public void setFamily(CardFamily family) {
        this.family = family;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }
}
