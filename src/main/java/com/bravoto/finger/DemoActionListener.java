package com.bravoto.finger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Package-private, so only classes in com.bravoto.finger can create it.
 */
class DemoActionListener implements ActionListener {

         public DemoActionListener() {

         }

        @Override
         public void actionPerformed(ActionEvent e) {
                throw new UnsupportedOperationException("Not supported yet.");
              }
      }
