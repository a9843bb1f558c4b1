/*
 * Menu action that asks for a new group name in a modal OK/Cancel input dialog. Its label, prompt
 * and title come from the package resource bundle.
 */
package com.bravoto.finger;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class CreateGroupAction extends AbstractAction{

    public CreateGroupAction(){
         // Action.NAME is the text that menus and buttons bound to this action display.
         putValue(Action.NAME, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NUEVO_GRUPO_ACTION"));   
    }
    @Override
    public void actionPerformed(ActionEvent e){
   NotifyDescriptor.InputLine question = new NotifyDescriptor.InputLine(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NOMBRE:"),ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NUEVO_GRUPO"),
        NotifyDescriptor.OK_CANCEL_OPTION,
        NotifyDescriptor.QUESTION_MESSAGE);
// The field starts prefilled with this literal English text rather than a bundle string.
question.setInputText("Group name");
if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.OK_OPTION) {

}    }   
}
