/*
 * Plain JUnit checks of the text dump of ConnectPromptInfo and PromptEntry, and of the labels
 * IPsecAuthMode gives through toString.
 */
package com.cisco.anyconnect.vpn.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class JniTypesTest {

    @Test
    public void promptInfoDumpsItsFieldsThenEachEntry() {
        PromptEntry entry = new PromptEntry();
        entry.label = "Username:";
        entry.name = PromptEntry.PROMPT_ENTRY_NAMES[0];
        entry.value = "bob";
        entry.type = PromptEntry.PromptType.Prompt_Input;
        entry.isEnabled = true;
        entry.isVisible = true;
        // comboValues is set but absent from the expected dump, so toString leaves it out.
        entry.comboValues = new String[] {"left out"};

        ConnectPromptInfo info = new ConnectPromptInfo();
        info.type = ConnectPromptInfo.ConnectPromptType.CREDENTIALS;
        info.message = "Please enter your credentials";
        info.hasEnrollmentCA = true;
        info.entries = new PromptEntry[] {entry, entry};

        // The label is printed without a space after its colon, unlike the other fields, and the
        // first PROMPT_ENTRY_NAMES item prints as username.
        String entryDump = "PromptEntry:\nlabel:Username:\nname: username\nvalue: bob\ntype: Prompt_Input"
                + "\nisEntryGroup: false\nisEnabled: true\nisVisible: true";
        assertEquals(entryDump, entry.toString());
        // No newline separates useEnrollmentCA from the first entry, or one entry from the next.
        assertEquals("ConnectPromptInfo:\ntype: CREDENTIALS\nmessage: Please enter your credentials"
                + "\nhasEnrollmentCA: true\nuseEnrollmentCA: false" + entryDump + entryDump,
                info.toString());
    }

    @Test
    public void ipsecAuthModeLabels() {
        String[] labels = new String[IPsecAuthMode.values().length];
        for (IPsecAuthMode mode : IPsecAuthMode.values()) {
            labels[mode.ordinal()] = mode.toString();
        }
        // The first three modes have empty labels; the eighth only has to be some other EAP-
        // label.
        assertEquals("[, , , IKE-RSA, EAP-MD5, EAP-MSCHAPv2, EAP-GTC]",
                Arrays.toString(Arrays.copyOf(labels, 7)));
        assertTrue(labels[7].startsWith("EAP-") && !Arrays.asList(labels).subList(0, 7).contains(labels[7]));
    }
}
