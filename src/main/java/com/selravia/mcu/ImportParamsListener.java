/*
 * Imports settings from a parameter file picked in a dialog list. The clicked row selects a
 * FileItem from the adapter, the whole file is read into memory and parsed as XML, and the
 * children of the parsed node's first child are walked. An OperationTab element is turned into tab
 * configurations and saved to the default shared preferences. A Server element adds new servers to
 * the stored list, skipping any whose address is already present. A failed parse or read error
 * shows the failure toast and returns; only a full pass shows the success toast and sets the
 * setting's changed flag.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.download.FileItem;
import com.selravia.mcu.download.FileListAdapter;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.TabConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XmlDocument;

class ImportParamsListener implements DialogInterface.OnClickListener {

    final SystemSetting setting;
    private final FileListAdapter adapter;

    ImportParamsListener(final SystemSetting setting, final FileListAdapter adapter) {
        this.setting = setting;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final FileItem fileItem;

        // which is the clicked row position, so it indexes the same adapter that filled the list.
        fileItem = (FileItem) adapter.getItem(which);
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        Node root;

        try {
            fis = new FileInputStream(fileItem.file);
            baos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];

            // Copies the file in 1024-byte chunks until read returns -1; for example, a 2500-byte
            // file is read as 1024, 1024 and 452 bytes.
            for (int len; ((len = fis.read(buf)) != -1);) {
                baos.write(buf, 0, len);
            }
            byte data[] = baos.toByteArray();
            // Streams are closed here on success; the finally block closes them again to cover the
            // exception paths.
            fis.close();
            baos.close();

            // parse param file
            root = XmlDocument.parse(data, 0, data.length);
            if (root == null) {
                Toast.makeText(setting,
                        R.string._import_param_failed, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // The settings sit one level below the parsed node, so the scan uses its first child;
            // a node with no child fails the import.
            root = root.getFirstChild();
            if (root == null) {
                Toast.makeText(setting,
                        R.string._import_param_failed, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);

                // Whitespace text and other non-element nodes between the settings elements are
                // skipped.
                if (child.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                if (child.getNodeName().equals("OperationTab")) {
                    NodeList bars = child.getChildNodes();
                    List<TabConfig> list = new ArrayList<TabConfig>();

                    for (int j = 0; j < bars.getLength(); ++j) {
                        Node bar_node = bars.item(j);
                        if (!(bar_node instanceof Element))
                            continue;

                        TabConfig config = TabConfig.parseTab(setting, bar_node);
                        // A tab that parseTab returns as null is dropped, so the saved array can
                        // be shorter than the number of tab elements.
                        if (config != null)
                            list.add(config);
                    }

                    TabConfig bar_configs[] = new TabConfig[list.size()];
                    list.toArray(bar_configs);

                    // All collected tabs are written through one editor, and commit writes them
                    // synchronously.
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(setting)
                            .edit();
                    TabConfig.saveTabs(bar_configs, ed);
                    ed.commit();
                } else if (child.getNodeName().equals("Server")) {
                    // The list starts from the servers already stored, so duplicates are detected
                    // against both stored and newly imported entries.
                    List<ServerConfig> list = new ArrayList<ServerConfig>();

                    int count = ServerConfig.countServers(setting);
                    for (int i1 = 0; i1 < count; ++i1) {
                        ServerConfig config = ServerConfig.getServer(setting, i1);
                        list.add(config);
                    }

                    NodeList servers = child.getChildNodes();
                    for (int k = 0; k < servers.getLength(); ++k) {
                        Node serverNode = servers.item(k);
                        if (!(serverNode instanceof Element))
                            continue;

                        ServerConfig config = ServerConfig.parseServer(setting, serverNode);
                        boolean duplicate = false;

                        // Duplicates are judged by address alone: an imported server whose address
                        // matches a stored one is skipped even if its other fields differ.
                        for (ServerConfig c : list) {
                            if (c.address.equals(config.address)) {
                                duplicate = true;
                                break;
                            }
                        }

                        if (!duplicate) {
                            ServerConfig.addServer(setting, config);
                            // Adding the new entry to the list also stops a second element with
                            // the same address in the same file from being added again.
                            list.add(config);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A file that cannot be read ends the import with the failure toast.
            e.printStackTrace();
            Toast.makeText(setting, R.string._import_param_failed, Toast.LENGTH_SHORT).show();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(setting, R.string._import_param_failed, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // Any failure while closing is ignored here, so it cannot replace the toast already
            // shown.
            try {
                if (fis != null)
                    fis.close();
                if (baos != null)
                    baos.close();
            } catch (Exception e) {
            }
        }

        Toast.makeText(setting, R.string._import_param_successed,
                Toast.LENGTH_SHORT).show();

        // Reached only when the parse checks above passed.
        setting.changed = true;
    }
}
