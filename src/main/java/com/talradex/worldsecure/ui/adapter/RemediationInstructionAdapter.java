/*
 * Shows remediation instructions as two-line rows, with the title in text1 and the description
 * below it in text2. replaceAll swaps the whole contents at once.
 */
package com.talradex.worldsecure.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.logic.remediation.RemediationInstruction;

import java.util.List;

public class RemediationInstructionAdapter extends ArrayAdapter<RemediationInstruction>
{

    /**
     * Ctor.
     */
    public RemediationInstructionAdapter(Context context) {
        // No layout resource is passed because getView inflates its own row layout.
        super(context, 0);
    }

    /**
     * Replaces all instructions by new ones.
     */
    public void replaceAll(List<RemediationInstruction> instructions) {
        // The old rows are cleared first; a null list leaves the adapter empty.
        clear();
        if (instructions != null) {
            addAll(instructions);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The parent is passed so the row gets its layout parameters, with attach set to false
            // because the ListView adds the row itself.
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.remediation_instruction_item, parent, false);
        }

        RemediationInstruction instruction = getItem(position);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(instruction.getTitle());
        ((TextView)convertView.findViewById(android.R.id.text2)).setText(instruction.getDescription());
        return convertView;
    }
}
