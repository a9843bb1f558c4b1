/*
 * Swing action whose actionPerformed handler does nothing when it is invoked.
 */
package com.bravoto.finger;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActiveDaemon extends AbstractAction{
  @Override
  public void actionPerformed(ActionEvent e){
}   
}
