/*
 * Lists users with name, username and an icon chosen by account type, filters them by username
 * text and type, and reports a tapped user to UsersFragment. userList keeps the full set and list
 * keeps the shown subset. The constructor copies userList into list, filter rebuilds list from
 * userList, and binding, counting and clicks all read list.
 */
package com.dorsator.voipcloud.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.fragment.UsersFragment;
import com.dorsator.voipcloud.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserAdapter extends RecyclerView.Adapter{

    /**
     * list begins as a copy of userList's references so filter can clear it while userList stays
     * whole.
     */
    private List<User> userList, list = new ArrayList<>();
    private UsersFragment usersFragment;

    public UserAdapter(List<User> userList, UsersFragment fragment) {
        this.userList = userList;
        this.list.addAll(userList);
        this.usersFragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
        return new UserHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        User user = list.get(position);
        UserHolder userHolder = (UserHolder)holder;

        userHolder.txtName.setText(user.getName());
        userHolder.txtUsername.setText(user.getUsername());

        // Any type other than exactly "User" gets the business icon, including types not otherwise
        // handled.
        if (!user.getType().equals("User")) {
            userHolder.imgUser.setImageResource(R.drawable.ic_business_center_36dp);
        } else {
            userHolder.imgUser.setImageResource(R.drawable.ic_account_circle_black_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Text is matched case-insensitively as a substring of the username, not the display name.
     * Type "All" turns off type matching, and any other type must equal the user's type exactly.
     * The four branches cover empty or non-empty text combined with "All" or a specific type.
     * Example: filter("JO", "User") keeps users whose username contains "jo" and whose type is
     * "User"; filter("", "All") restores everyone.
     */
    public void filter(String txt, String type) {
        txt = txt.toLowerCase(Locale.getDefault());
        list.clear();
        if (type.equals("All") && txt.length() == 0) {
            list.addAll(userList);
        } else if (txt.length() == 0 && !type.equals("All"))  {
            for (User user : userList) {
                if (user.getType().equals(type)) {
                    list.add(user);
                }
            }
        } else if (txt.length() > 0 && !type.equals("All")) {
            for (User user : userList) {
                String name = user.getUsername();
                if (name.toLowerCase(Locale.getDefault()).contains(txt) && user.getType().equals(type)) {
                    list.add(user);
                }
            }
        } else {
            for (User user : userList) {
                String name = user.getUsername();
                if (name.toLowerCase(Locale.getDefault()).contains(txt)) {
                    list.add(user);
                }
            }
        }
        notifyDataSetChanged();
    }

    private class UserHolder extends RecyclerView.ViewHolder {

        TextView txtName, txtUsername;
        ImageView imgUser;

        private UserHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txt_name);
            txtUsername = itemView.findViewById(R.id.txt_username);
            imgUser = itemView.findViewById(R.id.img_user);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads from the filtered list so the user passed on matches the row that was
                    // tapped.
                    User user = list.get(getAdapterPosition());
                    usersFragment.userClick(user);
                }
            });
        }
    }
}
